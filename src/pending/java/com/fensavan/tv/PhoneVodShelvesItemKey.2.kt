package com.fensavan.tv

// Maps a LazyColumn index to the key of the item at that position.
class PhoneVodShelvesItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
