/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.fensavan.tv

class GroupItemContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
