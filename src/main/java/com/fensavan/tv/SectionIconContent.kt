/*
 * Draws the icon that sectionIcon returns for a section name and uses the same name as the icon's
 * content description.
 */
package com.fensavan.tv

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class SectionIconContent(
    private val item: String,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = sectionIcon(item),
            contentDescription = item,
        )
    }
}
