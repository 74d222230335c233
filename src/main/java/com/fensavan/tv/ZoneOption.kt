/*
 * Draws one choice of the time zone picker as a single text line. The selected row gets a filled
 * circle, bold text and the accent colour, and an unselected row gets a hollow circle in white. A
 * rounded background shows only while the row has focus.
 */
package com.fensavan.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One row of the guide's time zone picker; the chosen zone is marked and drawn in the accent. */
@Composable
fun ZoneOption(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Focus is kept per row in remembered state and starts false, so the highlight follows the
    // focus system rather than the selection.
    var focused by remember { mutableStateOf(false) }
    // Modifier order matters here. onFocusChanged sits before clickable so it sees the focus that
    // clickable takes. Background and clickable come before padding, so both the highlight and the
    // click area cover the padded row.
    Text(
        (if (selected) "● " else "○ ") + label,
        color = if (selected) mint else Color.White,
        fontSize = 15.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = modifier.fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFF29372E) else Color.Transparent, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}
