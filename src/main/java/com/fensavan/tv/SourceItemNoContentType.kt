package com.fensavan.tv

/**
 * Returns null for every item, so all rows share one content type for reuse.
 */
private class SourceItemNoContentType : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
