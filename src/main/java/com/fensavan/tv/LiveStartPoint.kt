/*
 * Once per media item, moves a live stream to a fixed distance behind the live edge when the first
 * usable timeline arrives. The placed flag blocks repeated checks and is cleared when the player
 * goes idle, fails or changes item, so the next timeline is checked again.
 */
package com.fensavan.tv

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest

class LiveStartPoint(private val player: ExoPlayer) : Player.Listener {
    private var placed = false

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        if (placed || timeline.isEmpty) return
        val window = timeline.getWindow(player.currentMediaItemIndex, Timeline.Window())
        // Non-live windows and live windows of unknown duration are skipped without setting
        // placed.
        if (!window.isLive || window.durationMs == C.TIME_UNSET) return
        placed = true
        val liveEdge = window.durationMs
        val ideal = liveEdge - IDEAL_OFFSET_MS
        // For a 60 s window with 6 s HLS segments, ideal is 48 s and backOfWindow 42 s, so a seek
        // happens below 38 s or above 52 s; placed is already set, so windows under 18 s are never
        // moved.
        val backOfWindow = ideal - ((window.manifest as? HlsManifest)?.mediaPlaylist?.targetDurationUs
            ?.div(1_000) ?: 0L)
        val position = player.currentPosition
        // Once per item, move to the ideal offset when the position is too close to the
        // live edge or too far behind it.
        if (
            window.durationMs >= MIN_WINDOW_MS &&
            (
                position > liveEdge - FAR_TOLERANCE_MS ||
                    position < backOfWindow - TOLERANCE_MS
                )
        ) player.seekTo(ideal)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_IDLE) placed = false
    }

    override fun onPlayerError(error: PlaybackException) {
        placed = false
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        placed = false
    }

    private companion object {
        const val IDEAL_OFFSET_MS = 12_000L
        const val FAR_TOLERANCE_MS = 8_000L
        const val TOLERANCE_MS = 4_000L
        const val MIN_WINDOW_MS = 18_000L
    }
}
