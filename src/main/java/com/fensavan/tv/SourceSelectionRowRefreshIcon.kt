/*
 * Draws the accent-tinted refresh icon for a source row; the content description includes the
 * source name, so accessibility services can tell each row's refresh control apart.
 */
package com.fensavan.tv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class SourceSelectionRowRefreshIcon(
    private val name: String,
    private val accent: Color,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = "Refresh $name",
            tint = accent,
        )
    }
}
