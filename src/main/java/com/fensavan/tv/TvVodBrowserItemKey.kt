package com.fensavan.tv

// Maps an index to the key of the item at that position, given its index too.
class TvVodBrowserItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Passes both the position and the item to key. Index must lie within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
