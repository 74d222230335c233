package com.fensavan.tv

/**
 * Maps a row index (or a LazyColumn index) to the key of the item at that position; index must be
 * within items, or the list lookup throws.
 */
class PhoneVodShelvesItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> {
override operator fun invoke(index: Int): Any {
return key(items[index])
}
}
