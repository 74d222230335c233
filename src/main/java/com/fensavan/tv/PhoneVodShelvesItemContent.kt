/*
 * Draws one poster in a horizontal shelf row. It reads the channel at index, asks isFavorite for
 * its state, and gives PosterCard open and favorite handlers bound to that channel.
 */
package com.fensavan.tv

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PhoneVodShelvesItemContent(private val items: List<Channel>, private val isFavorite: (Channel) -> Boolean, private val onOpen: (Channel) -> Unit, private val onToggleFavorite: (Channel) -> Unit) {
@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
    val ch: Channel = items[index]
    val fav: Boolean = isFavorite(ch)
    // remember keyed on the callback and the channel reuses the same lambda across recompositions,
    // and builds a new one only when either changes.
    val onOpenCh = remember(onOpen, ch) { { onOpen(ch) } }
    val onFavCh = remember(onToggleFavorite, ch) { { onToggleFavorite(ch) } }
    // Row posters get a fixed 140 dp width and the phone style.
    PosterCard(
        channel = ch,
        isTelevision = false,
        isFavorite = fav,
        onOpen = onOpenCh,
        onFavoriteToggle = onFavCh,
        modifier = Modifier.width(140.dp),
    )
}
}
