package com.fensavan.tv

import androidx.compose.runtime.MutableIntState

// Records this item's index as the browser's focused index.
internal class TvVodBrowserFocusIndex(
    private val index: Int,
    private val focusedIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any earlier value, so the last item to call this wins.
        focusedIndex.intValue = index
    }
}
