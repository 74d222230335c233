/*
 * Content-type function that gives every item the same null type.
 */
package com.fensavan.tv

object SeriesDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
