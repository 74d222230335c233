/*
 * Renders one television poster card per grid cell and ties its open, favourite and focus
 * callbacks to that cell's channel and index.
 */
package com.fensavan.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class VodItemContent(
    private val items: List<Channel>,
    private val isFavorite: (Channel) -> Boolean,
    private val onOpen: (Channel) -> Unit,
    private val onToggleFavorite: (Channel) -> Unit,
    private val focusedIndex: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // This indexes straight into items, so the grid's item count must match items.size or the
        // lookup throws.
        val channel = items[index]
        // Each callback is remembered against its channel or index, so recomposition reuses it
        // while those keys stay the same. Focusing a card writes its index into the shared
        // focusedIndex state.
        PosterCard(
            channel = channel,
            isTelevision = true,
            isFavorite = isFavorite(channel),
            onOpen = remember(onOpen, channel) { { onOpen(channel) } },
            onFavoriteToggle = remember(onToggleFavorite, channel) { { onToggleFavorite(channel) } },
            onFocus = remember(focusedIndex, index) { { focusedIndex.intValue = index } },
        )
    }
}
