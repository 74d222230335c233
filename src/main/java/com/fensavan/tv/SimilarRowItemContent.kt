/*
 * Draws the entry at a given index as a PosterCard, with the shared flags and callbacks from the
 * constructor bound to that entry's channel.
 */
package com.fensavan.tv

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SimilarRowItemContent(
    private val items: List<*>,
    private val isTelevision: Boolean,
    private val isFavorite: (Channel) -> Boolean,
    private val onOpen: (Channel) -> Unit,
    private val onToggleFavorite: (Channel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the entry at index is not a Channel.
        val channel = items[index] as Channel
        // Favorite state is read when this composes, and each lambda captures this channel. Cards
        // are 110 dp wide on television and 124 dp otherwise.
        PosterCard(
            channel = channel,
            isTelevision = isTelevision,
            isFavorite = isFavorite(channel),
            onOpen = { onOpen(channel) },
            onFavoriteToggle = { onToggleFavorite(channel) },
            modifier = Modifier.width(if (isTelevision) 110.dp else 124.dp)
        )
    }
}
