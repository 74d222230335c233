package com.fensavan.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Composable content that hands its captured values and flags on to [composeProgrammeItem]. */
class MainActivityLambda30(
    val channel: Channel,
    val isSelected: Boolean,
    val onClick: () -> Unit,
    val onLongClick: () -> Unit,
    val progressPercent: Int?,
    val isLive: Boolean,
    val isFavourite: Boolean,
    val programme: Programme?,
    val durationMillis: Long,
    val modifier: Modifier,
    val flags: Int,
    val flags1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * changed and the two flag words are handed through exactly as received.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // isSelected, isLive and isFavourite are all Boolean, and onClick and onLongClick are both
        // () -> Unit; a swap compiles.
        composeProgrammeItem(channel, isSelected, onClick, onLongClick, progressPercent, isLive, isFavourite, programme, durationMillis, modifier, flags, flags1, composer, changed)
    }
}
