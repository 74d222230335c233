package com.fensavan.tv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/** The icon of a section of the app, by the section's name. */
fun sectionIcon(section: String): ImageVector = when (section) {
    "Live TV" -> Icons.Filled.Home
    "Movies" -> Icons.Filled.PlayArrow
    "Series" -> Icons.Filled.DateRange
    "Media" -> Icons.Filled.Star
    "Favorites" -> Icons.Filled.Favorite
    "Recent" -> Icons.Filled.Refresh
    "Account" -> Icons.Filled.AccountCircle
    else -> Icons.Filled.List
}
