/*
 * Content-type function that ignores its item and always returns null.
 */
package com.fensavan.tv

object GroupItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
