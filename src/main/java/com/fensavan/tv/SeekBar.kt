/*
 * Draws a playback seek bar as a row: the shown time on the left, a focusable track with fill and
 * thumb in the middle, and a signed offset or the total time on the right. Key presses, taps and
 * drags on the track go to the shared SeekScrubber, whose target holds a pending position.
 * Committed positions reach the caller through onSeek. While a target is pending, the bar shows it
 * instead of the playback position, and a dimmed fill marks where playback actually is.
 */
package com.fensavan.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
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
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.abs

/**
 * D-pad-focusable seek bar for VOD playback, with the current (or pending)
 * position on the left and the remaining offset or total duration on the right.
 *
 * Left/Right nudge a pending target through [SeekScrubber], Enter/center
 * commits it immediately, and a pending target is committed on its own after
 * 1.1 s without further input. Taps seek directly; horizontal drags scrub and
 * commit on release. Logic lives in [SeekScrubber]; this composable only wires
 * Compose gestures/keys onto it.
 *
 * [onActivity] fires on key and gesture input so the caller can keep its own
 * controls visible while the user is scrubbing.
 */
@Composable
fun SeekBar(
    scrubber: SeekScrubber,
    position: Long,
    duration: Long,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onActivity: () -> Unit = {},
) {
    // rememberUpdatedState lets the long-lived key handler, pointer detectors and idle effect call
    // the latest onSeek and onActivity without restarting them when the caller passes new lambdas.
    val currentOnSeek by rememberUpdatedState(onSeek)
    val currentOnActivity by rememberUpdatedState(onActivity)
    var focused by remember { mutableStateOf(false) }

    val target = scrubber.target
    // Auto-commit the pending target once input has been idle.
    LaunchedEffect(target) {
        if (target == null) return@LaunchedEffect
        // The effect is keyed on target, so every new target cancels the running delay and starts
        // it again. Each nudge or drag step therefore resets the idle timer, and a null target
        // cancels it entirely.
        delay(1100L)
        scrubber.take()?.let { currentOnSeek(it) }
    }

    val shown = target ?: position
    // Example: shown 30000 ms of 120000 gives 0.25. A zero or negative duration gives 0 rather
    // than dividing by zero.
    val frac = if (duration > 0) (shown.toFloat() / duration).coerceIn(0f, 1f) else 0f

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = formatPosition(shown), color = if (target != null) mint else Color.White, fontSize = 13.sp)

        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp)
                .height(28.dp)
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged { focused = it.isFocused }
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Returning true consumes Left/Right, so focus stays on the bar instead of
                    // moving to a neighbour. Keys not listed fall through to normal focus
                    // handling.
                    when (e.key) {
                        Key.DirectionLeft, Key.DirectionRight -> {
                            scrubber.nudge(e.key == Key.DirectionRight, position, duration)
                            currentOnActivity(); true
                        }
                        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                            // With nothing to commit, the handler returns false, so Enter still
                            // reaches other handlers.
                            val t = scrubber.take() ?: return@onPreviewKeyEvent false
                            currentOnSeek(t); currentOnActivity(); true
                        }
                        else -> false
                    }
                }
                .focusable()
                .pointerInput(duration) {
                    // A tap cancels any pending scrub and seeks straight to the tapped fraction of
                    // the width. On a 400 px track, a tap at x=100 seeks to a quarter of the
                    // duration. The pointerInput blocks are keyed on duration, so the detectors
                    // restart and capture the new value when it changes.
                    detectTapGestures { pos ->
                        scrubber.cancel()
                        currentOnSeek(((pos.x / size.width).coerceIn(0f, 1f) * duration).toLong())
                        currentOnActivity()
                    }
                }
                .pointerInput(duration) {
                    detectHorizontalDragGestures(
                        onDragStart = { pos -> scrubber.point(pos.x / size.width, duration); currentOnActivity() },
                        onHorizontalDrag = { change, _ -> scrubber.point(change.position.x / size.width, duration); currentOnActivity() },
                        onDragEnd = { scrubber.take()?.let { currentOnSeek(it) } },
                        onDragCancel = { scrubber.cancel() },
                    )
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            val widthPx = constraints.maxWidth.toFloat()
            val thumb = if (focused || target != null) 16.dp else 12.dp
            // Subtracting half the thumb width centres the thumb on the end of the fill. At 400 px
            // wide, frac 0.5 and a 16 dp thumb at density 2 (32 px), the offset is 200 - 16 = 184
            // px.
            val offsetPx = (widthPx * frac) - with(LocalDensity.current) { thumb.toPx() } / 2f
            val trackH = if (focused) 6.dp else 4.dp

            Box(modifier = Modifier.fillMaxWidth().height(trackH).background(Color(0xFF29372E), RoundedCornerShape(3.dp)))
            // This is drawn only while a target is pending: a dimmed fill up to the real playback
            // position, underneath the target fill.
            if (target != null && duration > 0) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth((position.toFloat() / duration).coerceIn(0f, 1f))
                        .height(trackH)
                        .background(muted.copy(alpha = 0.6f), RoundedCornerShape(3.dp)),
                )
            }
            // The fill is drawn after the track and the dimmed bar, so it paints over them.
            Box(modifier = Modifier.fillMaxWidth(frac).height(trackH).background(mint, RoundedCornerShape(3.dp)))
            Box(
                modifier = Modifier
                    .offset(x = with(LocalDensity.current) { offsetPx.toDp() })
                    .size(thumb)
                    .background(mint, CircleShape)
                    .border(if (focused) 3.dp else 0.dp, Color.White, CircleShape),
            )
        }

        // The offset is target minus position. A target of 90000 ms with position 60000 shows
        // "+0:30". A backward target uses the minus sign character.
        val totalText = if (target != null) {
            val delta = target - position
            (if (delta >= 0) "+" else "\u2212") + formatPosition(abs(delta))
        } else formatPosition(duration)
        Text(text = totalText, color = if (target != null) mint else muted, fontSize = 13.sp)
    }
}

/** A position in ms as "m:ss", or "h:mm:ss" from an hour up; negative counts as 0. */
fun formatPosition(ms: Long): String {
    // Whole seconds are truncated. 3725000 ms becomes 3725 s, which splits into 1 h, 2 min and 5 s
    // and formats as "1:02:05". 59999 ms gives "0:59".
    val total = ms.coerceAtLeast(0L) / 1000
    val (hours, minutes, seconds) = Triple(total / 3600, total / 60 % 60, total % 60)
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}
