package com.fensavan.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Drawer row for items[index]. The row is highlighted when its text exactly equals activeCategory.
 */
class GroupItemContent(
    private val items: List<String>,
    private val activeCategory: String,
    private val onCategorySelected: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Record whether the item scope and index changed.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips only when neither scope nor index changed and the composer allows skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
            )
        }
        val category = items[index]
        // This is a plain string comparison, so a category differing only in case is not selected.
        val selected = category == activeCategory
        Text(
            text = category,
            modifier = Modifier.fillMaxWidth().background(
                    if (selected) Color(0xFFE7EDE3) else Color.Transparent,
                    RoundedCornerShape(6.dp),
                ).clickable(
                    onClick = PhoneDrawerCategoryClick(onCategorySelected, category)
                ).padding(horizontal = 12.dp, vertical = 13.dp),
            color = if (selected) Color(0xFF3E6D25) else phoneInk,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
