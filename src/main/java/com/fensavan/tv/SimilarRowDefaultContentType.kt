/*
 * Returns null as the content type for every item given.
 */
package com.fensavan.tv

object SimilarRowDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
