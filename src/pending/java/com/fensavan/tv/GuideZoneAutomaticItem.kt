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

/**
 * Row for the "Automatic" zone choice. Picking it clears any explicit zone and closes the picker.
 */
internal class GuideZoneAutomaticItem(
    private val selected: String?,
    private val currentFocus: FocusRequester,
    private val context: Context,
    private val picking: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        index: Int,
    ) {
        // Nothing changed since the last composition: keep the previous content.
        if ((index and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1531117294,
                index,
                -1,
                "com.fensavan.tv.GuideZoneRow.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1493)",
            )
        }
        ZoneOption(
            label = "Automatic (this device's time zone)",
            selected = selected == null,
            modifier = if (selected != null) Modifier else Modifier.focusRequester(currentFocus),
            onClick = { GuideTime.setZone(context, null); picking.value = false },
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
