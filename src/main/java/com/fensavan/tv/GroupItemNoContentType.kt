package com.fensavan.tv

/**
 * Always returns null, whatever the item, so no per-item value is supplied.
 */
object GroupItemNoContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
