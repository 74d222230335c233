/*
 * Plays one item full-screen on an ExoPlayer that is rebuilt only when the live flag changes. Each
 * channel change stops and clears the player, then calls open, which resolves the address and
 * headers on the IO dispatcher and sets the media source on the main thread. StreamRecovery
 * listens to the player and calls the same open with a position. It reports progress into
 * reconnecting and errors into error, and the screen shows either one as the notice. Leaving an
 * item saves its resume position, and disposing the player cancels recovery before releasing it.
 * The layout then splits into a phone column or a TV overlay driven by remote keys.
 */
package com.fensavan.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The full-screen player for one item: live channels, movies, episodes and media files. It opens the
 * stream with [mediaAccess]'s headers (or over SMB), re-opens it through [StreamRecovery], resumes a
 * title at [resumeMs], saves the position when the item is left, and hands next/previous to
 * [nextMedia]/[previousMedia] through [MediaQueuePlayer].
 */
@Composable
internal fun PlayerScreen(
    channel: Channel,
    isTelevision: Boolean,
    shouldPlay: Boolean,
    programmes: Pair<Programme?, Programme?>,
    schedule: List<Programme>,
    now: Long,
    resumeMs: Long,
    mediaAccess: MediaAccess?,
    nextMedia: (() -> Unit)?,
    previousMedia: (() -> Unit)?,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Live mode depends only on this exact section name, and a change of it builds a new player
    // below.
    val live = channel.section == "Live TV"
    var error by remember { mutableStateOf<String?>(null) }
    var reconnecting by remember { mutableStateOf<String?>(null) }
    // Recovery and queue are remembered per player and outlive a channel change, so their lambdas
    // read these updated holders. Without them a reopen would replay the first channel, source or
    // callbacks.
    val current by rememberUpdatedState(channel)
    val access by rememberUpdatedState(mediaAccess)
    val next by rememberUpdatedState(nextMedia)
    val previous by rememberUpdatedState(previousMedia)
    // Kept for the whole screen and reset at each channel change, so format choices never carry
    // from one item to the next.
    val format = remember { StreamFormat() }
    val player = remember(live) { StreamPlayer.build(context, live) }
    // Next and previous go in as lambdas, so the queue always calls the latest callbacks.
    val queue = remember(player) { MediaQueuePlayer(player, { next }, { previous }) }

    // A Stalker item has its stream resolved on every open; anything else plays its address, in
    // the format StreamFormat picks, with the source's headers or through SMB.
    suspend fun open(positionMs: Long?) {
        // Read once at the start, so the whole of one open works on a single item even if the
        // channel changes meanwhile.
        val item = current
        val (url, headers) = withContext(Dispatchers.IO) {
            // A Stalker resolution wins over streamUrl and brings its own request headers, not
            // those of mediaAccess. With neither, the throw reaches the caller, and the first open
            // turns it into the error text.
            item.stalkerPlayback?.let(StalkerPortalClient::resolveStream)?.let { it.url to it.requestHeaders }
                ?: (item.streamUrl?.let(format::url)?.let { it to (access?.headers ?: emptyMap()) })
                ?: throw IllegalStateException("This channel has no stream address.")
        }
        // When the source has SMB access, the headers resolved above are not used.
        val factory = access?.smb?.let { StreamPlayer.mediaSourceFactory(SmbDataSource.Factory(it)) }
            ?: StreamPlayer.mediaSourceFactory(headers)
        val source = factory.createMediaSource(StreamPlayer.mediaItem(url, live))
        // The player is only touched on the main thread, whichever thread the lookup ended on.
        withContext(Dispatchers.Main.immediate) {
            // A null position uses setMediaSource without a start position.
            if (positionMs != null) player.setMediaSource(source, positionMs) else player.setMediaSource(source)
            player.prepare()
        }
    }

    // Built once per player. Reopen forwards whatever position recovery asks for, and the format
    // callbacks act on the current item's address.
    val recovery = remember(player) {
        StreamRecovery(
            scope = scope,
            player = player,
            reopen = { position -> open(position) },
            onStatus = { reconnecting = it },
            onFailed = { error = it },
            switchFormat = { current.streamUrl?.let(format::trySwitch) ?: false },
            onPlaying = { current.streamUrl?.let(format::playing) },
        )
    }
    // On disposal recovery is cancelled first, then the player is released, then idle connections
    // are closed.
    DisposableEffect(player) {
        player.addListener(recovery)
        player.addAnalyticsListener(PlaybackDiagnostics())
        onDispose {
            recovery.cancel()
            player.release()
            StreamConnections.closeIdle()
        }
    }
    // Leaving an item, by closing or by moving to the next one, keeps its position for a resume.
    DisposableEffect(player, channel) {
        // The lambda captures the channel it was created with, so the position and duration are
        // stored against the item being left. Live items are never saved.
        onDispose { if (!live) ResumeStore.save(context, channel, player.currentPosition, player.duration) }
    }
    // The order matters: pending recovery and the old format state are cleared before the player
    // is stopped and emptied for the new item.
    LaunchedEffect(player, channel) {
        recovery.cancel()
        format.reset()
        error = null
        player.stop()
        player.clearMediaItems()
        try {
            // Only a non-live title with a positive resumeMs starts there. For example, resumeMs 0
            // or any live channel opens with null.
            open(if (!live && resumeMs > 0) resumeMs else null)
        } catch (e: Exception) {
            // Cancellation from a channel change is rethrown so it ends the coroutine instead of
            // showing as an error.
            if (e is CancellationException) throw e
            error = e.message ?: "Could not open this channel."
        }
    }
    LaunchedEffect(player, shouldPlay) { player.playWhenReady = shouldPlay }
    // The picture-in-picture reopen starts live channels afresh and titles at the current
    // position, and it ignores failures.
    OfferPictureInPicture(queue) { scope.launch { runCatching { open(if (live) null else player.currentPosition) } } }
    BackHandler(onBack = onClose)

    // An active reconnect message hides any error until it clears.
    val notice = reconnecting ?: error
    // In picture-in-picture only the surface is drawn, with no controls or notices.
    if (PictureInPicture.active) {
        PlaybackSurface(queue, null, Modifier.fillMaxSize(), false)
        return
    }
    // The phone shows a live channel above its programme guide, and any other item with the
    // player's own controls under the title and track buttons.
    if (!isTelevision) {
        Column(Modifier.fillMaxSize().background(if (live) PhoneCanvas else Color.Black)) {
            if (!live) PlayerControls(channel, player, programmes, now, guide = false, seekBar = false)
            PlaybackSurface(queue, notice, if (live) Modifier.fillMaxWidth().aspectRatio(16f / 9f) else Modifier.weight(1f))
            if (live) {
                TrackButtons(player, false, Modifier.padding(8.dp))
                PhoneProgrammeGuide(channel, schedule, now, Modifier.weight(1f))
            }
        }
        return
    }
    // On TV the overlay hides a few seconds after the last key; the first key brings it back.
    var controls by remember { mutableStateOf(true) }
    var activity by remember { mutableLongStateOf(0L) }
    val focus = remember { FocusRequester() }
    // Activity is a key, so each increment restarts the five-second countdown. Focus is requested
    // again on every run so the box keeps receiving remote keys.
    LaunchedEffect(controls, activity) {
        if (controls) {
            delay(5_000L)
            controls = false
        }
        runCatching { focus.requestFocus() }
    }
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(focus).onKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
            // Media and channel keys always act. Any other key, while the controls are hidden,
            // only brings them back and is consumed. While they show, it passes on to the
            // controls.
            when (event.key) {
                Key.MediaNext, Key.ChannelUp -> queue.seekToNext()
                Key.MediaPrevious, Key.ChannelDown -> queue.seekToPrevious()
                Key.MediaPlayPause -> player.playWhenReady = !player.playWhenReady
                else -> if (controls) return@onKeyEvent false
            }
            // Each handled key shows the controls and restarts the hide timer.
            controls = true
            activity++
            true
        }.focusable(),
    ) {
        PlaybackSurface(queue, notice, Modifier.fillMaxSize(), useController = false)
        if (controls) {
            PlayerControls(
                channel, player, programmes, now, guide = live, seekBar = !live,
                modifier = Modifier.align(Alignment.BottomStart).background(Ink.copy(alpha = 0.85f)),
                onActivity = { activity++ },
            )
        }
    }
}

/** The title, the live programme line or the seek bar, and the track buttons, on a dark ground. */
@Composable
private fun PlayerControls(
    channel: Channel,
    player: ExoPlayer,
    programmes: Pair<Programme?, Programme?>,
    now: Long,
    guide: Boolean,
    seekBar: Boolean,
    modifier: Modifier = Modifier,
    onActivity: () -> Unit = {},
) {
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    val scrubber = remember { SeekScrubber() }
    val focus = remember { FocusRequester() }
    Column(
        modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            channel.title,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        if (guide) GuideSummary(programmes, true, now = now, compact = true)
        if (seekBar) {
            LaunchedEffect(player) {
                while (true) {
                    position = player.currentPosition
                    // Duration is clamped at zero because ExoPlayer reports an unknown duration as
                    // a negative value.
                    duration = player.duration.coerceAtLeast(0L)
                    // Polled every 500 ms while the seek bar is in the composition. The loop ends
                    // when it leaves.
                    delay(500L)
                }
            }
            // A seek also counts as activity, so the TV overlay stays up while scrubbing.
            SeekBar(scrubber, position, duration, { player.seekTo(it); onActivity() }, focusRequester = focus, onActivity = onActivity)
            // Keyed on Unit, so the seek bar takes focus once when it first appears.
            LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        }
        TrackButtons(player, true, onPicking = { onActivity() })
    }
}
