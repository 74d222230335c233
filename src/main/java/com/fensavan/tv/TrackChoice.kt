/*
 * One selectable track entry: its label, its index in a possibly null group, whether it is
 * selected, its language and its support flag.
 */
package com.fensavan.tv

import androidx.media3.common.Tracks

internal data class TrackChoice(
    val label: String,
    val group: Tracks.Group?,
    val index: Int,
    val selected: Boolean,
    val language: String?,
    val supported: Boolean = true,
)
