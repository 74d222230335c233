/*
 * Draws one lazy-grid cell. It reads the channel at index, asks isFavorite for its star state, and
 * hands PosterCard click handlers bound to that channel.
 */
package com.fensavan.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PhoneVodGridItemContent(private val items: List<Channel>, private val isFavorite: (Channel) -> Boolean, private val onOpen: (Channel) -> Unit, private val onToggleFavorite: (Channel) -> Unit) {
@Composable
operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val ch: Channel = items[index]
    val fav: Boolean = isFavorite(ch)
    // remember keyed on both the callback and the channel returns the same lambda across
    // recompositions until either one changes.
    val onOpenCh = remember(onOpen, ch) { { onOpen(ch) } }
    val onFavCh = remember(onToggleFavorite, ch) { { onToggleFavorite(ch) } }
    // Grid cells are drawn in the phone style.
    PosterCard(channel = ch, isTelevision = false, isFavorite = fav, onOpen = onOpenCh, onFavoriteToggle = onFavCh)
}
}
