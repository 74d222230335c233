/*
 * Shows a Row-scoped Save button label, replaced by a small progress spinner while loading is
 * true.
 */
package com.fensavan.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SaveLabel(loading: Boolean) {
    if (loading) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        // Uses the default text color, unlike DeleteLabel's explicit color.
        Text("Save")
    }
}
