/*
 * Looks up the channel at index, so an out-of-range index throws, and returns null as every cell's
 * content type.
 */
package com.fensavan.tv

class PhoneVodGridContentTypeFn(private val items: List<Channel>) : Function1<Int, Any?> {
override operator fun invoke(index: Int): Any? {
items[index]
return null
}
}
