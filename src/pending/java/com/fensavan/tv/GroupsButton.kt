package com.fensavan.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * List item holding the groups button, which calls onGroupsSelected when clicked.
 */
internal class GroupsButton(
    private val onGroupsSelected: () -> Unit,
    private val activeCategory: String,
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
                1914097115,
                index,
                -1,
                "com.fensavan.tv.PhoneHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:3189)",
            )
        }
        Button(
            onClick = onGroupsSelected,
            content = rememberComposableLambda(
                -74920501,
                true,
                GroupsButtonContent(activeCategory),
            ),
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
