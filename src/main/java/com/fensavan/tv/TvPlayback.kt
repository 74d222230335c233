/*
 * Compose screens for watching a live channel on a TV: a preview pane beside guide details, and a
 * full-screen player that zaps through a channel list. A ChannelPlayback supplies the channel,
 * player and notice text, and both screens read those from it. PlaybackSurface hosts a Media3
 * PlayerView inside an AndroidView and keeps the screen awake while the player is playing.
 * ChannelLogo tries the stored logo, then the guide icon, then an initial letter, loading images
 * through imageRequest. GuideSummary renders the current and next programme for both screens.
 */
package com.fensavan.tv

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.net.URL
import java.util.Locale

/**
 * remember has no keys, so one ChannelPlayback is built with the context and scope seen on first
 * composition and kept across recompositions; a later different scope is ignored. The effect is
 * keyed on that instance, so the disposable it returns is disposed when this call leaves the
 * composition.
 */
@Composable
fun rememberChannelPlayback(scope: CoroutineScope): ChannelPlayback {
    val context = LocalContext.current
    val playback = remember { ChannelPlayback(context, scope) }
    DisposableEffect(playback) { ChannelPlaybackDisposable(playback) }
    return playback
}

/** Keeps the screen awake for as long as [player] is playing. */
@Composable
fun KeepScreenOnWhilePlaying(player: Player?) {
    val view = LocalView.current
    // Keyed on both player and view: swapping either disposes the old effect before a new listener
    // is registered on the new player.
    DisposableEffect(player, view) {
        val listener = KeepScreenOnListener(view)
        player?.addListener(listener)
        // Sets the flag from the state at registration time, so a player that is already playing
        // keeps the screen on at once; a null player clears it.
        view.keepScreenOn = player?.isPlaying == true
        KeepScreenOnDisposable(player, listener, view)
    }
}

@Composable
fun PlaybackSurface(
    player: Player?,
    notice: String?,
    modifier: Modifier = Modifier,
    useController: Boolean = true,
) {
    KeepScreenOnWhilePlaying(player)
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        if (player != null) {
            // factory runs once per view, while update runs on every recomposition and rebinds the
            // current player and controller flag; onRelease detaches the player so the discarded
            // view stops rendering it.
            AndroidView(
                factory = { viewContext -> PlayerView(viewContext) },
                modifier = Modifier.fillMaxSize(),
                onRelease = { view -> view.player = null },
                update = { view ->
                    view.player = player
                    view.useController = useController
                },
            )
        }
        // Drawn after the video inside the same centred Box, so the notice sits on top of the
        // picture.
        if (notice != null) {
            Text(
                notice,
                Modifier
                    .padding(16.dp)
                    .background(Color.Black.copy(alpha = 0.78f), RoundedCornerShape(6.dp))
                    .padding(14.dp),
                color = Color.White,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * The channel's logo; falls back to the bundled guide icon and, failing that,
 * to the first letter of the channel's title on a tile.
 */
@Composable
fun ChannelLogo(channel: Channel, size: Dp, onDark: Boolean) {
    val context = LocalContext.current
    // Tile and accent colours switch between a dark and a light palette; the accent reuses Mint on
    // dark backgrounds.
    val tile = Color(if (onDark) 0xFF29372E else 0xFFE7EDE3)
    val accent = if (onDark) Mint else Color(0xFF3E6D25)
    // Last-resort tile showing the first character of the title, uppercased with Locale.ROOT so
    // the result does not depend on the device language; a blank title yields an empty tile. The
    // font is 40% of the tile, e.g. 56.dp gives 22.4.sp.
    val letter: @Composable () -> Unit = {
        Box(
            Modifier.size(size).background(tile, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                channel.title.take(1).uppercase(Locale.ROOT),
                color = accent,
                fontSize = (size.value * 0.4f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    // Second fallback: uses the guide icon when one exists, showing the letter tile while it loads
    // or if it fails.
    val guideIcon: @Composable () -> Unit = {
        val icon = ChannelIcons.iconFor(channel)
        if (icon == null) {
            letter()
        } else {
            SubcomposeAsyncImage(
                model = imageRequest(context, icon),
                contentDescription = null,
                modifier = Modifier.size(size).background(tile, RoundedCornerShape(6.dp)).padding(4.dp),
                loading = { letter() },
                error = { letter() },
                contentScale = ContentScale.Fit,
            )
        }
    }
    val logoUrl = channel.logoUrl
    // With no usable logo URL, rendering skips straight to the guide icon chain and returns early.
    if (logoUrl.isNullOrBlank()) {
        guideIcon()
        return
    }
    // Stalker channels get their logo URL passed through currentImageUrl, and are fetched with the
    // portal's image headers. If that yields null, the stored URL is used as-is.
    val url = channel.stalkerPlayback?.let { StalkerPortalClient.currentImageUrl(it, logoUrl) } ?: logoUrl
    // error falls back to guideIcon rather than the letter, so a broken logo still tries the guide
    // icon before the initial; loading shows the letter meanwhile.
    SubcomposeAsyncImage(
        model = imageRequest(context, url, channel.stalkerPlayback?.let(StalkerPortalClient::imageHeaders).orEmpty()),
        contentDescription = null,
        modifier = Modifier.size(size).background(tile, RoundedCornerShape(6.dp)).padding(4.dp),
        loading = { letter() },
        error = { guideIcon() },
        contentScale = ContentScale.Fit,
    )
}

/** An image request that sends the image host's origin as Referer, plus any extra [headers]. */
fun imageRequest(context: Context, url: String, headers: Map<String, String> = emptyMap()): ImageRequest {
    // The Referer is the protocol and authority (host plus any port) followed by a slash, with
    // path and query dropped; a URL that java.net.URL cannot parse gives null and the header is
    // skipped.
    val referer = runCatching { URL(url).let { "${it.protocol}://${it.authority}/" } }.getOrNull()
    val builder = ImageRequest.Builder(context).data(url)
    if (referer != null) builder.addHeader("Referer", referer)
    // Extra headers are added after the Referer.
    for ((name, value) in headers) builder.addHeader(name, value)
    return builder.build()
}

@Composable
fun TvLivePreview(
    playback: ChannelPlayback,
    number: Int?,
    locked: Boolean,
    guide: Pair<Programme?, Programme?>,
    now: Long,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onOpen: (() -> Unit)? = null,
) {
    val channel = playback.channel
    // Tracks focus so the border, the hint text and its colour can follow it.
    var focused by remember { mutableStateOf(false) }
    // The preview itself only takes focus when there is something to open
    val previewFocus = if (onOpen != null && channel != null) {
        Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .border(
                (if (focused) 3 else 0).dp,
                if (focused) Mint else Color.Transparent,
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onOpen)
            .focusable()
    } else {
        Modifier
    }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(26.dp)) {
        Box(
            Modifier
                .weight(1.25f)
                .fillMaxSize()
                .background(Color.Black, RoundedCornerShape(8.dp))
                .then(previewFocus)
        ) {
            // Order matters: with no channel a prompt is shown, and a locked channel shows the
            // Premium message instead of any video, even if a player exists.
            when {
                channel == null -> Text(
                    "Press OK on a channel to play it here",
                    Modifier.align(Alignment.Center),
                    color = Muted,
                )
                locked -> Text(
                    "This channel needs Premium. Press OK for details.",
                    Modifier.align(Alignment.Center).padding(20.dp),
                    color = Muted,
                )
                else -> PlaybackSurface(
                    playback.player,
                    playback.notice,
                    Modifier.fillMaxSize(),
                    useController = false,
                )
            }
        }
        Column(
            Modifier.weight(1f).padding(top = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (channel != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    ChannelLogo(channel, 56.dp, true)
                    Column {
                        // A null number is dropped, leaving just the title; otherwise number and
                        // title are joined by two spaces.
                        Text(
                            listOfNotNull(number?.toString(), channel.title).joinToString("  "),
                            color = Color.White,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Null category or source name is skipped; if both are null the line is
                        // empty.
                        Text(
                            listOfNotNull(channel.category, channel.sourceName).joinToString("  \u00b7  "),
                            color = Muted,
                            fontSize = 15.sp,
                            maxLines = 1,
                        )
                    }
                }
                GuideSummary(guide, true, Modifier.padding(top = 8.dp), now)
                // The hint reflects what OK does next: once the preview has focus, OK goes full
                // screen.
                Text(
                    if (focused) "OK: full screen   \u00b7   \u25bc channel list"
                    else "OK: play here   \u00b7   OK again: full screen   \u00b7   Hold OK: favourite",
                    color = if (focused) Mint else Muted.copy(alpha = 0.8f),
                    fontSize = 13.sp,
                )
            }
        }
    }
}

@Composable
fun GuideSummary(
    guide: Pair<Programme?, Programme?>,
    onDark: Boolean,
    modifier: Modifier = Modifier,
    now: Long = System.currentTimeMillis(),
    compact: Boolean = false,
) {
    val (current, next) = guide
    val ink = if (onDark) Color.White else PhoneInk
    val muted = if (onDark) Muted else PhoneMuted
    val accent = if (onDark) Mint else Color(0xFF3E6D25)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // With neither programme known, only the message is shown and the Column lambda returns
        // early.
        if (current == null && next == null) {
            Text("No programme guide for this channel.", color = muted, fontSize = 14.sp)
            return@Column
        }
        if (current != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    formatClock(current.start) + " \u2013 " + formatClock(current.end),
                    color = muted,
                    fontSize = 13.sp,
                )
                // Progress is passed as a lambda, so it is read with the same now value as the
                // rest of this summary.
                LinearProgressIndicator(
                    progress = { current.progress(now) },
                    modifier = Modifier.width(90.dp).height(3.dp),
                    color = accent,
                    trackColor = muted.copy(alpha = 0.3f),
                )
                // Integer division floors the remaining minutes: 150,000 ms left shows 2 min. A
                // programme already past its end gives a negative value, which is clamped to 0.
                Text(
                    "${((current.end - now) / 60_000).coerceAtLeast(0L)} min left",
                    color = muted,
                    fontSize = 13.sp,
                )
            }
            Text(
                current.title,
                color = ink,
                fontSize = (if (compact) 16 else 19).sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Compact mode, used by the full-screen overlay, omits the description to keep the bar
            // short.
            if (!compact) {
                current.description?.let {
                    Text(it, color = muted, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // The next programme is listed even when there is no current one.
        next?.let {
            Text(
                "Next  " + formatClock(it.start) + "  " + it.title,
                color = muted,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun TvFullscreenPlayer(
    playback: ChannelPlayback,
    guide: Pair<Programme?, Programme?>,
    now: Long,
    channels: List<Channel>,
    onZap: (Channel) -> Unit,
    onBack: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    var showInfo by remember { mutableStateOf(true) }
    val channel = playback.channel
    // Position of the playing channel in the list, matched by key(); -1 when no entry matches,
    // which changes both zapping and the number shown.
    val index = channels.indexOfFirst { it.key() == channel?.key() }

    BackHandler(onBack = onBack)
    // Requests key focus once on entry; runCatching keeps a failing requestFocus from crashing the
    // screen.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }
    // The info bar hides itself a few seconds after it was shown or the channel changed
    LaunchedEffect(channel?.key(), showInfo) {
        if (showInfo) {
            delay(4000L)
            showInfo = false
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onBackgroundTap { showInfo = !showInfo }
            .focusRequester(focus)
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Up and channel-up move to the previous list entry, down and channel-down to the
                // next.
                val step = when (event.key) {
                    Key.DirectionUp, Key.ChannelUp -> -1
                    Key.DirectionDown, Key.ChannelDown -> 1
                    // OK, Enter and Info only toggle the overlay and consume the key.
                    Key.DirectionCenter, Key.Enter, Key.Info -> {
                        showInfo = !showInfo
                        return@onKeyEvent true
                    }
                    // Menu asks for picture-in-picture and consumes the key.
                    Key.Menu -> {
                        PictureInPicture.enter()
                        return@onKeyEvent true
                    }
                    else -> return@onKeyEvent false
                }
                // An empty list is skipped because the modulo below would divide by zero. Adding
                // the size before taking the modulo keeps a step of -1 from going negative: with 5
                // channels, index 0 and step -1 give (−1 + 5) % 5 = 4, and index 4 with step 1
                // gives (4 + 1 + 5) % 5 = 0.
                if (channels.isNotEmpty()) {
                    // Wraps around the list; an unknown current channel zaps to the first one
                    val target = channels[((if (index >= 0) index + step else 0) + channels.size) % channels.size]
                    onZap(target)
                    // Showing the bar after a zap, together with the channel-key change, restarts
                    // the hide timer.
                    showInfo = true
                }
                // The key counts as handled even when the list is empty and nothing changes.
                true
            }
            .focusable()
    ) {
        // The notice is suppressed while picture-in-picture is active.
        PlaybackSurface(
            playback.player,
            playback.notice.takeUnless { PictureInPicture.active },
            Modifier.fillMaxSize(),
            useController = false,
        )
        // The overlay needs a channel and is hidden in picture-in-picture.
        if (showInfo && channel != null && !PictureInPicture.active) {
            Row(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Ink.copy(alpha = 0.85f))
                    .padding(horizontal = 40.dp, vertical = 22.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                ChannelLogo(channel, 60.dp, true)
                Column(Modifier.weight(1f)) {
                    // Here the number is the list position plus one, not a number passed in as in
                    // the preview; an unknown channel shows only its title.
                    Text(
                        listOfNotNull(if (index >= 0) (index + 1).toString() else null, channel.title)
                            .joinToString("  "),
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        listOfNotNull(channel.category, channel.sourceName).joinToString("  \u00b7  "),
                        color = Muted,
                        fontSize = 15.sp,
                    )
                    GuideSummary(guide, true, Modifier.padding(top = 6.dp), now, compact = true)
                }
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "\u25b2\u25bc change channel   \u00b7   Back: guide",
                        color = Muted,
                        fontSize = 14.sp,
                    )
                    // The picture-in-picture button appears only when available, and a click does
                    // the same as the Menu key.
                    if (PictureInPicture.available) {
                        Text(
                            "\u29c9  Picture-in-picture (Menu)",
                            Modifier
                                .background(Color(0xCC1A241E), RoundedCornerShape(6.dp))
                                .clickable { PictureInPicture.enter() }
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                            color = Color.White,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}
