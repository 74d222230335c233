/*
 * Draws one time-zone option of the guide picker, chosen by index into zones. Picking it stores
 * the zone's id through GuideTime.setZone and then closes the picker by setting picking to false.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import java.util.TimeZone

internal class GuideZoneItem(
    private val zones: List<TimeZone>,
    private val selected: String?,
    private val currentFocus: FocusRequester,
    private val context: Context,
    private val picking: MutableState<Boolean>,
) {
    private fun selectZone(context: Context, zone: TimeZone, state: MutableState<Boolean>) {
        GuideTime.setZone(context, zone.id)
        state.value = false
    }
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        val zone = zones[index]
        // The label is the offset text, two spaces, then the id with underscores shown as spaces,
        // so America/New_York reads America/New York.
        val label = GuideTime.offsetLabel(zone) + "  " + zone.id.replace('_', ' ')
        // Matching is by zone id, so a null selected matches no entry here. Only the matching
        // entry gets the focus requester.
        val isSelected = zone.id == selected
        ZoneOption(
            label = label,
            selected = isSelected,
            modifier = if (zone.id != selected) Modifier else Modifier.focusRequester(currentFocus),
            onClick = { selectZone(context, zone, picking) },
        )
    }
}
