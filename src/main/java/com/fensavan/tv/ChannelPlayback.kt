package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns one [ExoPlayer] for the full-screen player: resolves the channel's stream, opens it, and
 * re-opens it through [StreamRecovery] when it drops.
 */
class ChannelPlayback(context: Context, private val scope: CoroutineScope) {

    var channel by mutableStateOf<Channel?>(null)
        private set

    /** A message to show when playback could not start at all. */
    var error by mutableStateOf<String?>(null)
        private set

    /** A message shown while re-opening a dropped stream. */
    var reconnecting by mutableStateOf<String?>(null)
        private set

    /** The text the player stage should render right now, if any. */
    val notice: String? get() = reconnecting ?: error

    private val format = StreamFormat()

    val player: ExoPlayer = StreamPlayer.build(context, live = true)

    // Re-opens the current channel when the stream drops, and can ask StreamFormat to switch to
    // another format for the current stream address.
    private val recovery = StreamRecovery(
        scope = scope,
        player = player,
        reopen = { _ -> channel?.let { open(it) } },
        onStatus = { reconnecting = it },
        onFailed = { error = it },
        switchFormat = { channel?.streamUrl?.let(format::trySwitch) ?: false },
        onPlaying = { channel?.streamUrl?.let(format::playing) },
    )

    init {
        player.addListener(recovery)
    }

    private var job: Job? = null

    /** Re-opens the current channel from scratch. */
    fun reopen() {
        channel?.let { play(it, force = true) }
    }

    fun play(next: Channel, force: Boolean = false) {
        // Selecting the channel already on screen only resumes it, unless playback is idle or the
        // caller explicitly asked for a fresh connection.
        if (!force && key(next) == channel?.let(::key) && player.playbackState != Player.STATE_IDLE) {
            player.playWhenReady = true
            return
        }
        // Both the pending open and any scheduled reopen are cancelled first. Otherwise a late
        // open of the previous channel could replace the new channel's media source.
        job?.cancel()
        recovery.cancel()

        // A different channel starts with a fresh format state; the same channel reopened keeps it.
        if (key(next) != channel?.let(::key)) format.reset()

        channel = next
        // Cleared before the new attempt so that notice does not keep showing the previous
        // channel's failure.
        error = null

        // The old stream is stopped before the new one is resolved, so it does not keep playing
        // during the lookup.
        player.stop()
        player.clearMediaItems()
        job = scope.launch {
            try {
                open(next)
            } catch (e: Exception) {
                // Rethrown so that a cancelled open, from switching channels or stopping, is not
                // shown to the user as a failure.
                if (e is CancellationException) throw e
                error = e.message ?: "Could not open this channel."
            }
        }
    }

    // A Stalker channel has its stream resolved on every open; otherwise the stream address is
    // played in the format StreamFormat currently picks.
    private suspend fun open(next: Channel) {
        // Stalker resolution may go over the network, so it runs off the calling thread. Only the
        // player calls below run back in the scope's context.
        val (url, headers) = withContext(Dispatchers.IO) {
            next.stalkerPlayback?.let(StalkerPortalClient::resolveStream)
                ?.let { it.url to it.requestHeaders }
                ?: (next.streamUrl?.let(format::url)?.let { it to emptyMap<String, String>() })
                ?: throw IllegalStateException("This channel has no stream address.")
        }
        player.setMediaSource(
            StreamPlayer.mediaSourceFactory(headers).createMediaSource(StreamPlayer.mediaItem(url, live = true))
        )
        player.prepare()
        player.playWhenReady = true
    }

    fun stop() {
        job?.cancel()
        recovery.cancel()
        player.stop()
        player.clearMediaItems()
    }

    fun release() {
        // Cancelled before release so a pending open or a scheduled reopen cannot reach the
        // released player.
        job?.cancel()
        recovery.cancel()
        player.release()
        StreamConnections.closeIdle()
    }
}
