package com.fensavan.tv

import androidx.compose.foundation.lazy.grid.LazyGridScope

/** Builds the featured movies section of a lazy grid from the captured state and callbacks. */
class MoviesFeaturedGridSectionBuilder(
    private val items: List<*>,
    private val isTelevision: Boolean,
    private val onOpen: Function1<*, *>,
    private val onToggleFavorite: Function1<*, *>,
    private val onPlay: Function1<*, *>
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // onOpen, onToggleFavorite and onPlay share one function type, so their positions here
        // must match MoviesFeaturedGridSection exactly.
        MoviesFeaturedGridSection(
            items,
            isTelevision,
            onOpen,
            onToggleFavorite,
            onPlay,
            scope
        )
    }
}
