/*
 * Renders a Delete button's label inside a Row, replacing the text with a small progress spinner
 * while a delete is in progress.
 */
package com.fensavan.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.DeleteLabel(loading: Boolean) {
    if (loading) {
        // 18dp with a 2dp stroke, the same as SaveLabel's spinner.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text("Delete", color = Color(0xFFB94E37))
    }
}
