/*
 * Turns a row index into a content type by applying contentType to items[index].
 */
package com.fensavan.tv

class PhoneVodShelvesContentType(private val contentType: (Channel) -> Any?, private val items: List<Channel>) : Function1<Int, Any?> {
override operator fun invoke(index: Int): Any? {
return contentType(items[index])
}
}
