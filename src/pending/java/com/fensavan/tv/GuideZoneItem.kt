package com.fensavan.tv

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import java.util.TimeZone

/**
 * Row for one entry of zones. index must be a valid position in that list.
 */
internal class GuideZoneItem(
    private val zones: List<TimeZone>,
    private val selected: String?,
    private val currentFocus: FocusRequester,
    private val context: Context,
    private val picking: MutableState<Boolean>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Saves the zone id first, then closes the picker by clearing the state.
     */
    private fun selectZone(context: Context, zone: TimeZone, state: MutableState<Boolean>): Unit {
        GuideTime.setZone(context, zone.id)
        state.value = false
    }
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // Record whether the item index changed.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips only when the flags show the index unchanged and the composer allows skipping.
        if ((dirty and 0x91) == 144 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                2081561911,
                dirty,
                -1,
                "com.fensavan.tv.GuideZoneRow.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1499)",
            )
        }
        val zone = zones[index]
        // For example, an id of America/New_York shows as the offset label, two spaces, then
        // "America/New York".
        val label = GuideTime.offsetLabel(zone) + "  " + zone.id.replace('_', ' ')
        val isSelected = zone.id == selected
        ZoneOption(
            label = label,
            selected = isSelected,
            modifier = if (zone.id != selected) Modifier else Modifier.focusRequester(currentFocus),
            onClick = { selectZone(context, zone, picking) },
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
