package com.fensavan.tv

import androidx.compose.foundation.lazy.LazyListScope

/** Lazy list content that hands its captured values on to [lazyListContent]. */
class MainActivityLambda108(
    val items: List<LibraryItem>,
    val selectedKeys: Set<String>,
    val isSelectionMode: Boolean,
    val onItemClick: (LibraryItem) -> Unit,
    val itemLabels: Map<String, Unit>,
    val onItemLongClick: (LibraryItem) -> Unit,
    val hasFocus: Boolean,
    val onFocusChange: (LibraryItem) -> Unit,
    val delayMillis: Long
) : Function1<LazyListScope, Unit> {
    /**
     * Called as the list builds its items; every value was fixed at construction, so changed data
     * needs a new instance.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // onItemClick, onItemLongClick and onFocusChange share one type, so a swapped argument
        // still compiles.
        lazyListContent(items, selectedKeys, isSelectionMode, onItemClick, itemLabels, onItemLongClick, hasFocus, onFocusChange, delayMillis, lazyListScope)
    }
}
