/*
 * Draws the guide time-zone option labelled as this device's own zone. It shows as selected only
 * when no zone is stored, that is, when selected is null. Clicking it stores a null zone through
 * GuideTime.setZone and closes the picker by setting picking to false.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class GuideZoneAutomaticItem(
    private val selected: String?,
    private val currentFocus: FocusRequester,
    private val context: Context,
    private val picking: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // The focus requester is attached only when this option is the current choice, so only the
        // selected entry can take focus.
        ZoneOption(
            label = "Automatic (this device's time zone)",
            selected = selected == null,
            modifier = if (selected != null) Modifier else Modifier.focusRequester(currentFocus),
            onClick = { GuideTime.setZone(context, null); picking.value = false },
        )
    }
}
