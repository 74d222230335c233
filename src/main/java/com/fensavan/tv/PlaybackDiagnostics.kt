/*
 * Watches player analytics events and only ever writes log lines under one tag, never touching the
 * player. Three fields track the playback state across callbacks: bufferingSince, readyOnce and
 * rebuffers. BUFFERING and READY events read and update them, and IDLE resets part of them.
 * Timeline events are reduced to a one-line summary, and that summary is logged only when it
 * differs from the previous one.
 */
package com.fensavan.tv

import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.IOException

/**
 * Streaming diagnostics for the HLS pipeline. Logs what media was actually decoded
 * (codecs/resolution/fps), how many rebuffers occurred and how long it took to become ready,
 * throughput, dropped frames, and the live window / target duration the server is advertising.
 * Filter logcat by `FensavanPlayback`.
 *
 * Pure observation — it changes no playback state.
 */
@OptIn(UnstableApi::class)
class PlaybackDiagnostics : AnalyticsListener {
    private val tag = "FensavanPlayback"

    /**
     * Wall-clock time in ms when buffering began, or 0 when no buffering wait is open; READY logs
     * a wait only when this is non-zero.
     */
    private var bufferingSince = 0L
    /**
     * Set on the first READY and cleared on IDLE, so buffering before the first READY is not
     * counted as a rebuffer.
     */
    private var readyOnce = false
    private var rebuffers = 0
    /**
     * Previous timeline summary; a later event with an identical summary is not logged again.
     */
    private var lastWindow = ""

    override fun onVideoInputFormatChanged(eventTime: EventTime, format: Format, reuse: DecoderReuseEvaluation?) {
        Log.i(tag, "video ${format.sampleMimeType} ${format.width}x${format.height} ${format.frameRate}fps bitrate=${format.bitrate} codecs=${format.codecs}")
    }

    override fun onAudioInputFormatChanged(eventTime: EventTime, format: Format, reuse: DecoderReuseEvaluation?) {
        Log.i(tag, "audio ${format.sampleMimeType} ${format.channelCount}ch ${format.sampleRate}Hz")
    }

    override fun onPlaybackStateChanged(eventTime: EventTime, state: Int) {
        val now = System.currentTimeMillis()
        // Other states, such as ENDED, leave all fields unchanged.
        when (state) {
            Player.STATE_BUFFERING -> {
                bufferingSince = now
                // Example: BUFFERING, READY, BUFFERING logs "REBUFFER #1"; the first BUFFERING is
                // skipped because readyOnce is still false.
                if (readyOnce) {
                    rebuffers++
                    Log.w(tag, "REBUFFER #$rebuffers buffered=${eventTime.totalBufferedDurationMs}ms")
                }
            }
            Player.STATE_READY -> {
                if (bufferingSince > 0) {
                    // Example: buffering at 1000 and ready at 1450 logs "ready after 450ms
                    // (first=true)" when no READY came before.
                    Log.i(tag, "ready after ${now - bufferingSince}ms (first=${!readyOnce})")
                }
                readyOnce = true
                bufferingSince = 0L
            }
            // Resets the count so the next preparation starts from zero; bufferingSince is not
            // cleared here.
            Player.STATE_IDLE -> { readyOnce = false; rebuffers = 0 }
        }
    }

    override fun onTimelineChanged(eventTime: EventTime, reason: Int) {
        // An empty timeline has no window 0 to read.
        if (eventTime.timeline.isEmpty) return
        val window = eventTime.timeline.getWindow(0, Timeline.Window())
        // Null when the manifest is not HLS, and then the target, segment and holdBack fields are
        // left out of the summary.
        val manifest = (window.manifest as? HlsManifest)?.mediaPlaylist
        val summary = buildString {
            append("live=").append(window.isLive())
            append(" window=").append(window.durationMs).append("ms")
            append(" start=").append(window.defaultPositionMs).append("ms")
            if (manifest != null) {
                // The playlist values are in microseconds, so 6000000 becomes 6000ms.
                append(" target=").append(manifest.targetDurationUs / 1000).append("ms")
                append(" segments=").append(manifest.segments.size)
                append(" holdBack=").append(manifest.serverControl.holdBackUs / 1000).append("ms")
            }
        }
        if (summary != lastWindow) {
            Log.i(tag, "timeline $summary")
            lastWindow = summary
        }
    }

    override fun onRenderedFirstFrame(eventTime: EventTime, output: Any, renderTimeMs: Long) {
        Log.i(tag, "first frame")
    }

    override fun onDroppedVideoFrames(eventTime: EventTime, droppedFrames: Int, elapsedMs: Long) {
        Log.w(tag, "dropped $droppedFrames frames in ${elapsedMs}ms")
    }

    override fun onBandwidthEstimate(eventTime: EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
        Log.i(tag, "bandwidth ${bitrateEstimate / 1000}kbps buffered=${eventTime.totalBufferedDurationMs}ms")
    }

    override fun onAudioUnderrun(eventTime: EventTime, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {
        Log.w(tag, "audio underrun (no data for ${elapsedSinceLastFeedMs}ms)")
    }

    override fun onLoadError(eventTime: EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
        Log.w(tag, "load error ${error.javaClass.simpleName}: ${error.message}")
    }

    override fun onPlayerError(eventTime: EventTime, error: PlaybackException) {
        Log.w(tag, "player error ${error.errorCodeName}: ${error.message}")
    }
}
