/*
 * Builds the grid key for an index by passing both the index and its channel to key.
 */
package com.fensavan.tv

class PhoneVodGridKeyFn(private val key: (Int, Channel) -> Any, private val items: List<Channel>) : Function1<Int, Any> {
override operator fun invoke(index: Int): Any {
return key(index, items[index])
}
}
