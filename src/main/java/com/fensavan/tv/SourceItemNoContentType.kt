/*
 * Content-type provider that ignores its item and returns null.
 */
package com.fensavan.tv

internal class SourceItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
