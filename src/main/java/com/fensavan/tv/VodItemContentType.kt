package com.fensavan.tv

internal class VodItemContentType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    // The item is looked up, but no content type is assigned.
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here, though the value is discarded.
        items[index]
        return null
    }
}
