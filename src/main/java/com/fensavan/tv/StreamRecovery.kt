package com.fensavan.tv

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reconnects a lost or stalled stream with backoff. Attached as a
 * [Player.Listener] to a player. [reopen] is handed the position to resume
 * at — null for a live channel, which joins at the live edge.
 */
class StreamRecovery(
    private val scope: CoroutineScope,
    private val player: ExoPlayer,
    /** Re-opens the stream at the given position. Throws if it can't. */
    private val reopen: suspend (positionMs: Long?) -> Unit,
    private val onStatus: (String?) -> Unit,
    /** Called with the reason once recovery gives up. */
    private val onFailed: (String) -> Unit,
    /** Switches to another stream format; true if it did, so a reopen is worth trying. */
    private val switchFormat: () -> Boolean = { false },
    /** Fired whenever playback becomes ready. */
    private val onPlaying: () -> Unit = {},
) : Player.Listener {

    private var attempts = 0
    private var job: Job? = null
    private var stallJob: Job? = null
    private var frozenJob: Job? = null
    private var started = false // playback has reached the ready state at least once
    private var slowStartReopened = false // the one slow-start re-prepare has been used
    private var gaveUp = false

    override fun onPlayerError(error: PlaybackException) {
        // Fell behind the live window: jump back to the live edge and prepare
        // again without spending a reconnect attempt.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Doesn't count against attempts, so repeatedly falling behind the live window never
            // exhausts the retry budget.
            player.seekToDefaultPosition()
            player.prepare()
            return
        }

        // The container couldn't be parsed, so reconnecting to the same format
        // won't help. Switch formats once, if possible, and reopen.
        if ((error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED) &&
            switchFormat()
        ) {
            // Cancel on re-fire: newer error wins, don't stack.
            job?.cancel()
            job = scope.launch {
                try {
                    // A live item resumes at the live edge, so no position is passed.
                    reopen(if (player.isCurrentMediaItemLive) null else player.currentPosition)
                } catch (e: CancellationException) {
                    throw e // never eat cooperative cancellation
                } catch (e: Exception) {
                    finish(e.message ?: playbackErrorMessage(error))
                }
            }
            return
        }

        // A 4xx means this specific request is wrong, not that the connection
        // dropped — so give reopen() exactly one attempt before finishing,
        // instead of burning the whole retry/backoff cycle re-hitting the same
        // request.
        val status = (error.cause as? HttpDataSource.InvalidResponseCodeException)
            ?.responseCode
        // Only an InvalidResponseCodeException carries a status. Any other cause leaves status
        // null, so clientRejected is false.
        val clientRejected = status != null && status in 400..499

        val message = playbackErrorMessage(error)
        // A 4xx gets through only while attempts is 0. Once one reconnect has been spent, the same
        // rejection finishes. Reaching ready resets attempts, so a later 4xx gets one try again.
        if (recoverable(error) && !(clientRejected && attempts >= 1)) {
            retry(if (player.isCurrentMediaItemLive) null else player.currentPosition, message)
        } else {
            finish(message)
        }
    }

    // Ready resets the retry budget; buffering starts the stall watchdog.
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Ready clears gaveUp, which re-arms both watchdogs after a give-up.
        if (playbackState == Player.STATE_READY) {
            attempts = 0
            started = true
            gaveUp = false
            onStatus(null)
            onPlaying()
        }
        if (playbackState == Player.STATE_BUFFERING) {
            stallJob?.cancel()
            // Each buffering phase gets its own watcher. The previous one is cancelled so
            // stopwatches don't run side by side.
            stallJob = scope.launch { watchBuffering() }
        }
    }

    /**
     * Watches a buffering phase for stalls: plenty buffered but nothing
     * playing, a start that never gets going, or a stream that has run dry
     * after it was playing.
     */
    private suspend fun watchBuffering() {
        var bufferingSince = SystemClock.elapsedRealtime()
        while (player.playbackState == Player.STATE_BUFFERING && !gaveUp) {
            delay(500)
            // Re-checked after the delay because the state or gaveUp may have changed during the
            // 500ms sleep.
            if (player.playbackState != Player.STATE_BUFFERING || gaveUp) return

            // A reconnect in progress, or playback paused: the player is
            // legitimately quiet. Reset the clock instead of counting it as a
            // stall.
            if ((job?.isActive == true) || !player.playWhenReady) {
                bufferingSince = SystemClock.elapsedRealtime()
                continue
            }

            // Example: 3500ms into buffering with 9000ms buffered is a decoder stall. 9000ms into
            // buffering with 400ms buffered after having played is starvation.
            val buffering = SystemClock.elapsedRealtime() - bufferingSince
            val buffered = player.totalBufferedDuration
            val position = if (player.isCurrentMediaItemLive) null else player.currentPosition

            // Order matters. The decoder-stall branch is checked first, so a first start that has
            // 8000ms buffered after 3000ms counts as a decoder stall, not a slow start.
            when {
                // The data arrived, but the player isn't playing it.
                buffering >= STALL_CHECK_MS && buffered >= STALL_BUFFERED_MS -> videoStalled(
                    position,
                    "decoder stalled with ${buffered}ms buffered",
                )
                // Never started and slow to get going: re-prepare once.
                !started && !slowStartReopened && buffering >= SLOW_START_MS -> {
                    Log.w(
                        "FensavanPlayback",
                        "slow start (${buffered}ms buffered after ${buffering}ms); reopening once",
                    )
                    // Set before launching so the next 500ms tick can't re-prepare again.
                    // Assigning job also makes that tick see an active reconnect and reset the
                    // clock.
                    slowStartReopened = true
                    job = scope.launch {
                        try {
                            reopen(position)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Hand a failed re-prepare to retry(), which backs off
                            // and eventually finishes with a specific reason.
                            retry(
                                position,
                                e.message ?: TOO_SLOW,
                            )
                        }
                    }
                }
                // It was playing and has now run dry.
                started && buffering >= STARVED_MS && buffered < STARVED_BUFFERED_MS -> {
                    Log.w("FensavanPlayback", "starved for ${buffering}ms; reconnecting")
                    retry(
                        position,
                        TOO_SLOW,
                    )
                }
            }
        }
    }

    // -- Video froze while playing -----------------------------------------
    //
    // Detected by the rendered-frame count standing still while the player
    // reports that it is playing.

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // The frozen-video watcher runs only while isPlaying is true and is replaced on every
        // change.
        frozenJob?.cancel()
        if (isPlaying) frozenJob = scope.launch { watchFrozenVideo() }
    }

    private suspend fun watchFrozenVideo() {
        // -1 never equals a real count, so the first tick always restarts the stopwatch rather
        // than comparing against a stale value.
        var lastFrames = -1
        var stillSince = SystemClock.elapsedRealtime()

        while (player.isPlaying && !gaveUp) {
            delay(1_000)

            val counters = player.videoDecoderCounters
            when {
                // Refresh the counters, then restart the stopwatch whenever the
                // rendered-frame count moves; a count that stands still for
                // FROZEN_MS means the picture froze.
                counters != null && job?.isActive != true -> {
                    // The counters are refreshed before reading, so an unchanged value means no
                    // frames were rendered, not a stale snapshot.
                    counters.ensureUpdated()
                    val frames = counters.renderedOutputBufferCount

                    if (frames != lastFrames) {
                        lastFrames = frames
                        stillSince = SystemClock.elapsedRealtime()
                    } else if (SystemClock.elapsedRealtime() - stillSince >= FROZEN_MS) {
                        videoStalled(
                            if (player.isCurrentMediaItemLive) null else player.currentPosition,
                            "picture froze for ${FROZEN_MS}ms while playing",
                        )
                        // One stall report per playing phase. The reopen changes isPlaying, which
                        // launches a fresh watcher.
                        return
                    }
                }
                // No video counters, or mid-reconnect: start measuring afresh.
                else -> {
                    lastFrames = -1
                    stillSince = SystemClock.elapsedRealtime()
                }
            }
        }
    }

    private fun videoStalled(position: Long?, reason: String) {
        // Skip the decoder in use so the reopen can pick another one.
        val decoder = VideoDecoders.currentFor(player)
        // A decoder is skipped only when one can be identified. Otherwise the reopen goes ahead
        // without stopping the player.
        val blacklisted = decoder != null && VideoDecoders.skip(decoder)

        Log.w(
            "FensavanPlayback",
            "$reason on ${decoder ?: "unknown decoder"}; ${if (blacklisted) "switching decoder and reopening" else "reopening"}",
        )

        // Stop so the reopen builds a new decoder instead of reusing this one;
        // only when a decoder was actually skipped.
        if (blacklisted) player.stop()

        retry(position, "Reconnecting…")
    }

    // Resets every flag so the next stream starts with a full budget and gets its own slow-start
    // re-prepare.
    fun cancel() {
        stallJob?.cancel()
        frozenJob?.cancel()
        job?.cancel()
        job = null
        attempts = 0
        started = false
        slowStartReopened = false
        gaveUp = false
        onStatus(null)
    }

    /**
     * One reconnect attempt. [position] is the playback position to resume at —
     * null for live. [lastMessage] is whatever we most recently failed *with*, so
     * when we run out of attempts the UI says what actually went wrong rather than
     * a generic "couldn't reconnect".
     */
    private fun retry(position: Long?, lastMessage: String) {
        // Checked before incrementing, so the sixth call finishes with the most recent failure
        // message instead of reconnecting.
        if (attempts >= MAX_ATTEMPTS) {
            finish(lastMessage)
            return
        }
        attempts++
        onStatus("Reconnecting… ($attempts of $MAX_ATTEMPTS)")
        job?.cancel()
        job = scope.launch {
            // attempts was already incremented, so attempt 1 waits BACKOFF_MS[0] = 1000ms and
            // attempt 5 waits 8000ms, about 21s in total. BACKOFF_MS needs at least MAX_ATTEMPTS
            // entries.
            delay(BACKOFF_MS[attempts - 1])
            try {
                reopen(position)
            } catch (e: CancellationException) {
                throw e // never eat cooperative cancellation
            } catch (e: Exception) {
                // Keep trying, but carry the real reason forward so running
                // out of attempts reports it.
                retry(position, e.message ?: lastMessage)
            }
        }
    }

    private fun finish(message: String) {
        job = null
        // The budget is reset so a later error starts again from attempt 1.
        attempts = 0
        // Stay finished: the watchdogs stop until playback becomes ready again
        // or cancel() resets this.
        gaveUp = true
        onStatus(null)
        onFailed(message)
    }

    /** Whether a fresh connection might get past this error. */
    private fun recoverable(error: PlaybackException): Boolean = when (error.errorCode) {
        // The permission and cleartext codes also fall in the 2000..2999 I/O range, so they are
        // listed before else to exclude them.
        PlaybackException.ERROR_CODE_UNSPECIFIED,
        PlaybackException.ERROR_CODE_TIMEOUT -> true
        // Retrying won't change a permission or cleartext refusal.
        PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
        PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> false
        // A malformed container reaches here only when switchFormat() returned false, and it is
        // then retried as an ordinary reconnect.
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> true
        else -> error.errorCode in 2000..2999 // other I/O errors
    }

    private companion object {
        // Delay before each reconnect attempt, indexed by attempt number.
        val BACKOFF_MS = longArrayOf(1_000, 2_000, 4_000, 6_000, 8_000)

        /** Reconnect attempts before giving up. */
        const val MAX_ATTEMPTS = 5

        // Buffering this long with this much buffered counts as a decoder stall.
        const val STALL_CHECK_MS = 3_000L
        const val STALL_BUFFERED_MS = 8_000L

        // After playback has started: buffering this long with less than this
        // buffered counts as starved.
        const val STARVED_MS = 8_000L
        /**
         * Example: 8000ms of buffering after playback with 900ms buffered is starved. With 1000ms
         * buffered it is not.
         */
        const val STARVED_BUFFERED_MS = 1_000L

        // Buffering this long before ever starting triggers the one re-prepare.
        const val SLOW_START_MS = 6_000L

        // A rendered-frame count unchanged this long while playing counts as frozen.
        const val FROZEN_MS = 5_000L

        const val TOO_SLOW =
            "The provider is sending this channel too slowly to play. Try again or pick another channel."
    }
}

/** Translates a raw ExoPlayer error into something readable, using the HTTP status */
fun playbackErrorMessage(error: PlaybackException): String {
    // Only an InvalidResponseCodeException cause yields a status. Any other cause leaves code null
    // and falls through to the error-code checks.
    val http = error.cause as? HttpDataSource.InvalidResponseCodeException
    // A reason phrase of "407" counts as HTTP 407 whatever the status code says
    val code = if (http?.responseMessage == PROVIDER_407) 407 else http?.responseCode
    // HTTP statuses are checked before decoder codes, so a response error is never reported as a
    // format problem.
    return when {
        code == 404 || code == 403 -> "The provider's server cannot serve this channel right now (HTTP $code)."
        code == 401 || code == 407 || code == 429 ->
            "The provider refused the stream (HTTP $code). Another device may be using your only connection."
        code != null -> "The provider's server refused the stream (HTTP $code)."
        // 4001..4005 are the PlaybackException decoder error codes, from decoder init failure up
        // to an unsupported format.
        error.errorCode in 4001..4005 -> {
            // The format the renderer rejected, if the decoder failure carries one
            val rejected = (error as? ExoPlaybackException)
                ?.takeIf { it.type == ExoPlaybackException.TYPE_RENDERER }
                ?.rendererFormat
            // This is null when no trait was recognised, and then the parenthesised detail is left
            // out entirely.
            val detail = rejected?.let(::describeVideoFormat)
            "This device can't play this channel's video format" +
                (detail?.let { " ($it)" } ?: "") +
                ". Try an HD or SD version of the channel."
        }
        else -> "Playback failed (${error.errorCodeName}): ${error.message ?: "unknown stream error"}"
    }
}

/**
 * Returns null rather than an empty string when nothing matched. For example, a 2160-line PQ HEVC
 * stream with 10-bit luma gives "4K HDR HEVC 10-bit".
 */
private fun describeVideoFormat(format: Format): String? {
    val parts = mutableListOf<String>()
    when {
        // An unset height is Format.NO_VALUE (-1), so it adds nothing. 720 lines also adds
        // nothing.
        format.height >= 2000 -> parts += "4K"
        format.height >= 1000 -> parts += "Full HD"
    }
    // Color transfer function: PQ and HLG transfer characteristics mean HDR
    when (format.colorInfo?.colorTransfer) {
        C.COLOR_TRANSFER_ST2084, C.COLOR_TRANSFER_HLG -> parts += "HDR"
        else -> Unit
    }
    when (format.sampleMimeType) {
        MimeTypes.VIDEO_AV1 -> parts += "AV1"
        MimeTypes.VIDEO_H265 -> parts += "HEVC"
        MimeTypes.VIDEO_VP9 -> parts += "VP9"
    }
    // A missing colorInfo counts as 8-bit, and an unset bit depth is -1, so neither adds "10-bit".
    if ((format.colorInfo?.lumaBitdepth ?: 8) > 8) parts += "10-bit"
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" ")
}
