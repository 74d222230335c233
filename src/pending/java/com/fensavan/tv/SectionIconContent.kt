package com.fensavan.tv

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Icon for one section name. The same string picks the icon and serves as its description.
 */
internal class SectionIconContent(
    private val item: String,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        index: Int,
    ) {
        // Nothing changed since the last composition: keep the previous content.
        if ((index and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -2128623701,
                index,
                -1,
                "com.fensavan.tv.PhoneHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:3282)",
            )
        }
        Icon(
            imageVector = sectionIcon(item),
            contentDescription = item,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
