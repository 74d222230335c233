/*
 * Draws a remote-navigable TV programme guide: a grid of channel rows against a sliding half-hour
 * timeline, plus a separate category rail. TvGuideGrid keeps the window offset `shift` as local
 * state and derives the window bounds from `now` rounded down to a slot. The ruler, every
 * programme cell and the NOW line all turn instants into positions through xOffset with one shared
 * dp-per-millisecond factor. Each row's channel cell takes Dpad keys, clicks and long presses, and
 * its programmes from scheduleFor are clipped to the window before GuideCell draws them.
 * VisibleRowsEffect reports which channel rows are on screen, and TvGroupColumn reports the chosen
 * category through onSelect.
 */
package com.fensavan.tv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * One slot in milliseconds, 30 × 60,000 = 1,800,000; window starts are always whole multiples of
 * it.
 */
private const val SLOT_MS = 30 * 60_000L

private const val VISIBLE_SLOTS = 4  // 2h shown at a time.

/** How many slots the window may be shifted to the right of "now". */

private const val MAX_SHIFT = 22

/**
 * Fixed width of the channel cell; the timeline gets whatever width remains, and the NOW line is
 * shifted right by this amount.
 */
private val ChannelColumn = 250.dp
private val RowHeight = 54.dp
/**
 * CellColor is the default cell fill; CellNow marks programmes on air and focused or playing
 * channel cells; Grid shows through the 1dp gaps GuideCell leaves and under the header divider.
 */
private val CellColor = Color(0xFF1E2A22)
private val CellNow = Color(0xFF26352B)
private val Grid = Color(0xFF2B3A30)

/**
 * Electronic programme guide: a LazyColumn of channel rows beside a two-hour
 * timeline. Dpad Left/Right on a row shift the window by half-hour slots.
 *
 * The time ruler and the NOW line exist exactly once, shared by every row.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TvGuideGrid(
    channels: List<Channel>,
    playingKey: String?,
    scheduleFor: (Channel) -> List<Programme>,
    now: Long,
    listState: LazyListState,
    playingIndex: Int,
    playingFocus: FocusRequester,
    loadingItems: Boolean,
    isFavorite: (Channel) -> Boolean,
    onToggleFavorite: (Channel) -> Unit,
    onChannelSelected: (Channel) -> Unit,
    onRowsShown: (List<Channel>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Called outside the layout so its reporting depends only on scroll position and channels, not
    // on shift.
    VisibleRowsEffect(listState = listState, channels = channels, onRowsShown = onRowsShown)

    // Slots the window is moved right of the current slot, kept within 0..MAX_SHIFT; one value for
    // the whole grid, so a key press on any row moves every row's timeline.
    var shift by remember { mutableIntStateOf(0) }
    // Example: now = 100,000,000 gives now % 1,800,000 = 1,000,000, so the current slot starts at
    // 99,000,000; with shift 2 the window starts at 102,600,000.
    val windowStart = (now - now % SLOT_MS) + shift * SLOT_MS
    // The end is exclusive: the programme filter and the NOW check both treat the window as
    // half-open.
    val windowEnd = windowStart + VISIBLE_SLOTS * SLOT_MS

    BoxWithConstraints(modifier) {
        // BoxWithConstraints is what makes maxWidth readable here; the timeline width feeds
        // dpPerMs and every cell width.
        val timeline = maxWidth - ChannelColumn
        // Dp per millisecond, since timeline.value is in dp. The span is
        // always 4 × 1,800,000 = 7,200,000 ms, so a 960dp timeline gives 240dp per slot.
        val dpPerMs = timeline.value / (windowEnd - windowStart)

        // Header, divider and list stack here; the NOW line is a later sibling in the outer box,
        // so it is drawn on top of all three.
        Column(Modifier.fillMaxSize()) {
            // The day the window starts on.
            Row(Modifier.fillMaxWidth().height(30.dp), verticalAlignment = Alignment.CenterVertically) {
                // The formatter is built on each composition and given GuideTime.zone, so the date
                // follows that zone rather than the device default.
                Text(
                    text = SimpleDateFormat("EEE d MMM", Locale.getDefault())
                        .apply { timeZone = GuideTime.zone }
                        .format(Date(windowStart)),
                    color = muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.width(ChannelColumn).padding(start = 12.dp),
                )

                // The one time ruler, above every row.
                Box(Modifier.width(timeline).fillMaxHeight()) {
                    // One label per slot boundary, placed 8dp right of it: on a 960dp timeline at
                    // 8, 248, 488 and 728 dp.
                    for (i in 0 until VISIBLE_SLOTS) {
                        val slot = windowStart + i * SLOT_MS
                        Text(
                            text = formatClock(slot),
                            color = muted, fontSize = 14.sp,
                            modifier = Modifier
                                .offset(x = xOffset(windowStart, dpPerMs, slot) + 8.dp)
                                .align(Alignment.CenterStart),
                        )
                    }
                }
            }

            Box(Modifier.fillMaxWidth().height(1.dp).background(Grid))

            // Scrolling uses the caller's listState, so the caller, the playing-row focus target
            // and VisibleRowsEffect all see the same position.
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                // Keying by channel keeps each row's remembered focus flag with its channel when
                // the list changes order.
                itemsIndexed(channels, key = { _, ch -> key(ch) }) { index, channel ->
                    var focused by remember { mutableStateOf(false) }
                    // scheduleFor runs for a row each time that row composes, including after
                    // every shift change.
                    val programmes = scheduleFor(channel)
                    val isPlaying = key(channel) == playingKey

                    Row(
                        Modifier.fillMaxWidth().height(RowHeight).background(Grid),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The channel cell is the only focusable and clickable part of a row;
                        // programme cells have no handlers.
                        Row(
                            Modifier
                                .width(ChannelColumn)
                                .fillMaxHeight()
                                .background(if (focused || isPlaying) CellNow else CellColor)
                                // Landing point when the guide takes focus: the playing row.
                                .then(if (index == playingIndex) Modifier.focusRequester(playingFocus) else Modifier)
                                .onFocusChanged { focused = it.isFocused }
                                // Left/Right move the time window; Left at "now" lets focus leave the guide.
                                .onKeyEvent { event ->
                                    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                                    // Only KeyDown reaches here; returning true consumes the key
                                    // so focus does not move, false lets the focus system handle
                                    // it.
                                    when (event.key) {
                                        Key.DirectionRight -> {
                                            // Right is consumed even at the limit, so focus never
                                            // moves right from here; at 22 the window covers 11 h
                                            // to 13 h after the current slot.
                                            shift = minOf(shift + 1, MAX_SHIFT); true
                                        }

                                        // At shift 0 the key is not consumed, so focus can move
                                        // left out of the guide.
                                        Key.DirectionLeft -> if (shift > 0) {
                                            shift--; true
                                        } else false

                                        else -> false
                                    }
                                }
                                .combinedClickable(
                                    onLongClick = { onToggleFavorite(channel) },
                                    onClick = { onChannelSelected(channel) },
                                )
                                .padding(end = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weighted row takes the width left after the title and aligns to
                            // its end, so number and star sit just left of the title.
                            Row(
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.End,
                            ) {
                                // This is the row's position in the current list plus one, not a
                                // value stored on the channel.
                                Text("${index + 1}", color = muted, fontSize = 14.sp)
                                Spacer(Modifier.width(10.dp))
                                // A second way to toggle a favourite besides the long press on the
                                // whole cell.
                                Text(
                                    if (isFavorite(channel)) "★" else "☆",
                                    color = mint, fontSize = 14.sp,
                                    modifier = Modifier.clickable { onToggleFavorite(channel) },
                                )
                                Spacer(Modifier.width(10.dp))
                            }
                            Text(
                                channel.title, color = Color.White, fontSize = 14.sp,
                                fontWeight = if (isPlaying) FontWeight.SemiBold else FontWeight.Normal,
                                maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                        }

                        // clipToBounds hides any cell part that would extend past the timeline
                        // width.
                        Box(
                            Modifier
                                .width(timeline)
                                .fillMaxHeight()
                                .clipToBounds(),
                        ) {
                            // Half-open overlap test: a programme ending exactly at windowStart or
                            // starting exactly at windowEnd is left out.
                            val shown = programmes.filter { it.end > windowStart && it.start < windowEnd }
                            // The placeholder has no subtitle, so GuideCell draws it muted.
                            if (shown.isEmpty()) {
                                GuideCell(
                                    title = "—",
                                    subtitle = null,
                                    isNow = false,
                                    isSelected = false,
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                            for (programme in shown) {
                                // Clamping to the window keeps cells inside the timeline; a
                                // 13:45–14:30 programme in a window starting at 14:00 gets offset
                                // 0 and 30 minutes of width, 240dp on a 960dp timeline, while its
                                // subtitle still shows the real times.
                                val start = maxOf(programme.start, windowStart)
                                val stop = minOf(programme.end, windowEnd)
                                // The width is the clamped duration times dpPerMs. A 30-minute
                                // programme fully inside the window gets one slot's width.
                                GuideCell(
                                    title = programme.title,
                                    subtitle = "${formatClock(programme.start)} – ${formatClock(programme.end)}",
                                    isNow = now in programme.start until programme.end,
                                    isSelected = isPlaying,
                                    modifier = Modifier
                                        .offset(x = xOffset(windowStart, dpPerMs, start))
                                        .width(xOffset(start, dpPerMs, stop))
                                        .fillMaxHeight(),
                                )
                            }
                        }
                    }
                }
                // The loading row's index equals channels.size; VisibleRowsEffect drops it through
                // getOrNull.
                if (loadingItems) {
                    item { LoadingRow() }
                }
            }
        }

        // The NOW line, drawn once over header and rows. Hidden once the window
        // has moved off "now".
        if (now in windowStart until windowEnd) {
            // ChannelColumn is added because this box spans the full width; 17 minutes into the
            // slot at shift 0 gives 1,020,000 × 960 / 7,200,000 = 136dp, so x = 386dp on a 960dp
            // timeline.
            val x = ChannelColumn + xOffset(windowStart, dpPerMs, now)
            Box(
                Modifier.offset(x = x).width(2.dp).fillMaxHeight()
                    .background(mint.copy(alpha = 0.85f)),
            )
        }
    }
}

/** Reports the Live TV channels whose rows are currently visible in the list. */

@Composable
fun VisibleRowsEffect(
    listState: LazyListState,
    channels: List<Channel>,
    onRowsShown: (List<Channel>) -> Unit,
) {
    // The channels key restarts collection so indices are mapped against the current list.
    LaunchedEffect(listState, channels) {
        // snapshotFlow re-reads layoutInfo when it changes; distinctUntilChanged means onRowsShown
        // fires only when the set of visible indices changes, not on every scrolled pixel.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.map { it.index } }
            .distinctUntilChanged()
            .collect { indices ->
                onRowsShown(
                    indices.mapNotNull(channels::getOrNull).filter { it.section == "Live TV" },
                )
            }
    }
}

/** One programme cell of the guide; a cell without a subtitle is drawn muted. */

@Composable
private fun GuideCell(
    title: String,
    subtitle: String?,
    isNow: Boolean,
    isSelected: Boolean,
    modifier: Modifier,
) {
    // The padding lies inside the caller's width, so the Grid colour shows as a 1dp line between
    // neighbouring cells.
    Box(modifier.padding(start = 1.dp)) {     // 1dp gap before each cell
        Column(
            Modifier
                .fillMaxSize()
                .background(
                    when {
                        // Being selected changes the fill only for a programme that is on air; a
                        // selected but not current programme keeps CellColor.
                        isSelected && isNow -> Color(0xFF34473A)
                        isNow -> CellNow
                        else -> CellColor
                    },
                )
                .padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = if (subtitle == null) muted else Color.White,
                fontSize = 14.sp,
                fontWeight = if (isNow) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Only cells with a subtitle take a second line; the placeholder stays one line.
            if (subtitle != null) {
                Text(subtitle, color = muted, fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}

/** The group rail to the guide's left. */

@Composable
fun TvGroupColumn(
    categories: List<String>,
    active: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier.background(Color(0xFF141C17)).padding(vertical = 14.dp),
    ) {
        // No key is given, so each item's focus state is tied to its position, not to the category
        // name.
        items(items = categories) { category ->
            var focused by remember { mutableStateOf(false) }
            // Compared by string, so duplicate category names are all highlighted together.
            val isActive = category == active
            Text(
                category,
                color = when {
                    // The active colour wins over the focus colour, but focus still sets the
                    // background and bold weight.
                    isActive -> mint
                    focused -> Color.White
                    else -> muted
                },
                fontSize = 15.sp,
                fontWeight = if (isActive || focused) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (focused) Color(0xFF29372E) else Color.Transparent)
                    .onFocusChanged { focused = it.isFocused }
                    .clickable { onSelect(category) }
                    .padding(horizontal = 18.dp, vertical = 11.dp),
            )
        }
    }
}

/** Horizontal position of instant [t] relative to [windowStart]. */

private fun xOffset(windowStart: Long, dpPerMs: Float, t: Long): Dp =
    ((t - windowStart) * dpPerMs).dp
