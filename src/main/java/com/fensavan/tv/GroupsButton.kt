/*
 * Draws a lazy-list button that calls onGroupsSelected when tapped. Its row content comes from
 * GroupsButtonContent, built for the active category.
 */
package com.fensavan.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable

internal class GroupsButton(
    private val onGroupsSelected: () -> Unit,
    private val activeCategory: String,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        val content = GroupsButtonContent(activeCategory)
        Button(
            onClick = onGroupsSelected,
        ) { content(this) }
    }
}
