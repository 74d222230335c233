/*
 * Draws the list entry at a given index as a small text label with a rounded background, for use
 * as a lazy list item.
 */
package com.fensavan.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MovieDetailsTextItemContent(private val items: List<*>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is not a String. Background comes before padding, so the
        // rounded background covers the padded area and the text sits inset within it.
        Text(
            text = items[index] as String,
            modifier = Modifier
                .background(Color(0xFFE2EDD9), RoundedCornerShape(12.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color(0xFF2F5A1C),
            fontSize = 12.sp
        )
    }
}
