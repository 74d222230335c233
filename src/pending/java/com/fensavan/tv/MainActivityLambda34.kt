package com.fensavan.tv

import androidx.compose.runtime.Composer

/** Composable content that hands its captured values and flags on to [composeChannelDetails]. */
class MainActivityLambda34(
    val channel: Channel,
    val isPlaying: Boolean,
    val isMuted: Boolean,
    val resolution: Pair<Int, Int>,
    val tracks: List<String>,
    val positionMillis: Long,
    val durationMillis: Long,
    val access: MediaAccess?,
    val onPlay: () -> Unit,
    val onPause: () -> Unit,
    val onStop: () -> Unit,
    val flags: Int,
    val flags1: Int,
    val flags2: Int
) : Function2<Composer, Int, Unit> {
    /**
     * changed and the three flag words pass through unread by this class.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // positionMillis and durationMillis are both Long, and onPlay, onPause and onStop share ()
        // -> Unit, so order mistakes compile.
        composeChannelDetails(channel, isPlaying, isMuted, resolution, tracks, positionMillis, durationMillis, access, onPlay, onPause, onStop, flags, flags1, flags2, composer, changed)
    }
}
