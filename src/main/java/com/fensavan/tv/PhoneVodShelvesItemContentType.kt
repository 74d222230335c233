package com.fensavan.tv

// Maps a LazyColumn index to the content type of the item at that position.
class PhoneVodShelvesItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
