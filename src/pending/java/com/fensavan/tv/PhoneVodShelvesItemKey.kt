package com.fensavan.tv

/**
 * Maps a row index to its channel's key; index must be within items.
 */
class PhoneVodShelvesItemKey(private val key: (Channel) -> Any, private val items: List<Channel>) : Function1<Int, Any> {
override operator fun invoke(it: Int): Any {
val it: Int = it
return key(items[it]);
}
}
