/*
 * Draws one category row of a lazy list, chosen by index into items, which must be in range. The
 * row fills the width and gets a tinted rounded background with bold green text when its name
 * equals activeCategory. Clicking it passes the name to onCategorySelected through a
 * PhoneDrawerCategoryClick.
 */
package com.fensavan.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class GroupItemContent(
    private val items: List<String>,
    private val activeCategory: String,
    private val onCategorySelected: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val category = items[index]
        // Rows match by plain string equality, so duplicate names in items would all show as
        // selected.
        val selected = category == activeCategory
        // The background and click come before the padding, so the whole padded row is tinted and
        // takes the tap.
        Text(
            text = category,
            modifier = Modifier.fillMaxWidth().background(
                    if (selected) Color(0xFFE7EDE3) else Color.Transparent,
                    RoundedCornerShape(6.dp),
                ).clickable(
                    onClick = PhoneDrawerCategoryClick(onCategorySelected, category)
                ).padding(horizontal = 12.dp, vertical = 13.dp),
            color = if (selected) Color(0xFF3E6D25) else phoneInk,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
