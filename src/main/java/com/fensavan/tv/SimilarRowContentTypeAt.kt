/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.fensavan.tv

class SimilarRowContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
