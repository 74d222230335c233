/*
 * Shows a muted notice in the source list saying that no sources are assigned yet, and naming the
 * Stalker Portal, M3U and Xtream source kinds that the user can add to the account.
 */
package com.fensavan.tv

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SourceSelectionEmptyMessage(
    private val muted: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            "No assigned sources yet. Add a Stalker Portal, M3U, or Xtream source to your account.",
            color = muted,
            fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 18.dp)
        )
    }
}
