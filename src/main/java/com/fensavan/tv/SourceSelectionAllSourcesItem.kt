/*
 * Renders the "All sources" row of the source picker, which is marked selected exactly when the
 * set of selected source ids is empty.
 */
package com.fensavan.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SourceSelectionAllSourcesItem(
    private val selectedSourceIds: Set<String>,
    private val isTelevision: Boolean,
    private val onSelect: (String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Choosing this row calls onSelect with null instead of a source id.
        SourceSelectionRow(
            "All sources",
            "Browse every assigned playlist",
            selectedSourceIds.isEmpty(),
            isTelevision,
            { onSelect(null) },
        )
    }
}
