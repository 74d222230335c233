package com.fensavan.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Builds the zone list section of a lazy list from the captured state and callbacks. */
class ZoneVodListSectionBuilder(
    private val items: List<*>,
    private val key: Any?,
    private val expandedState: SnapshotStateMap<*, *>,
    private val content: Function2<*, *, *>,
    private val onSelect: Function1<*, *>,
    private val onOpen: Function1<*, *>,
    private val onFavorite: Function1<*, *>,
    private val onRemove: Function1<*, *>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Arguments are positional, in constructor order with the scope last. The four callbacks
        // share one function type, so swapping two still compiles but wires the wrong handler.
        ZoneVodListSection(
            items,
            key,
            expandedState,
            content,
            onSelect,
            onOpen,
            onFavorite,
            onRemove,
            scope
        )
    }
}
