/*
 * Fills the groups button's row with a menu icon, a 6 dp gap and a text label.
 */
package com.fensavan.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class GroupsButtonContent(
    private val activeCategory: String,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        Icon(imageVector = Icons.Filled.Menu, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        // When activeCategory equals ALL_GROUPS the label reads Groups. Any other value is shown
        // as it stands, so a category named News makes the button read News.
        Text(text = if (activeCategory == ALL_GROUPS) "Groups" else activeCategory)
    }
}
