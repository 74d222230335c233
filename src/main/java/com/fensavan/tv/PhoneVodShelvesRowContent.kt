/*
 * Fills a LazyRow with one poster per channel in titles. Keys come from key(channel), every
 * content type is null, and one shared PhoneVodShelvesItemContent draws each cell.
 */
package com.fensavan.tv

import androidx.compose.foundation.lazy.LazyListScope

class PhoneVodShelvesRowContent(private val titles: List<Channel>, private val isFavorite: (Channel) -> Boolean, private val onOpen: (Channel) -> Unit, private val onToggleFavorite: (Channel) -> Unit) : Function1<LazyListScope, Unit> {
override operator fun invoke(lazyRow: LazyListScope) {
    val content = PhoneVodShelvesItemContent(
        items = titles,
        isFavorite = isFavorite,
        onOpen = onOpen,
        onToggleFavorite = onToggleFavorite,
    )
    // count is titles.size, so each index handed to the key, type and content lookups falls within
    // titles.
    lazyRow.items(
        count = titles.size,
        key = PhoneVodShelvesItemKey(key = PhoneVodShelvesKeyFn(), items = titles),
        contentType = PhoneVodShelvesContentType(contentType = PhoneVodShelvesNullContentType(), items = titles),
        itemContent = { index -> content(this, index) },
    )
}
}
