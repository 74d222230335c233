package com.fensavan.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content of the groups button: a menu icon, a gap, then the active category label.
 */
internal class GroupsButtonContent(
    private val activeCategory: String,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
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
                -74920501,
                index,
                -1,
                "com.fensavan.tv.PhoneHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:3190)",
            )
        }
        // The icon has no description because the text beside it labels the button.
        Icon(imageVector = Icons.Filled.Menu, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        // "All groups" is shortened to "Groups"; any other category shows its own name.
        Text(text = if (activeCategory == "All groups") "Groups" else activeCategory)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
