package com.fensavan.tv

object SeriesItemsDefault1 : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever is passed in.
     */
    override fun invoke(p1: Any?): Any? = null
}
