/*
 * Renders a phone-sized programme guide for one channel. A header shows the channel, the programme
 * on air at `now`, the minutes left and a progress bar. Below it sit a scrollable strip of day
 * tabs and a lazy list of the selected day's programmes. Tabs, row filtering and tab labels all
 * use the same day numbers from `localDay`. The selected day and the expanded row are remembered
 * per `channel.key()`, so changing channel resets both. Tapping a tab collapses any open row, and
 * tapping a row toggles its details.
 */
package com.fensavan.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val GuideAccent = Color(0xFF3E6D25)
private val GuideLine = Color(0xFFDDE3D9)

@Composable
fun PhoneProgrammeGuide(
    channel: Channel,
    schedule: List<Programme>,
    now: Long,
    modifier: Modifier = Modifier
) {
    // The live programme is the first one whose half-open range [start, end) contains `now`, so at
    // exactly `end` the next programme takes over. If entries overlap, the earlier one in the list
    // wins.
    val live = schedule.firstOrNull { it.start <= now && it.end > now }
    val today = localDay(now)
    // Holds every day on which a programme starts, plus today even when nothing starts today,
    // deduplicated and ascending. For example, starts on days 19800 and 19802 with today 19801
    // give [19800, 19801, 19802].
    val days = remember(schedule, today) {
        (schedule.map { localDay(it.start) } + today).distinct().sorted()
    }
    var selectedDay by remember(channel.key()) { mutableStateOf(today) }
    // Runs during composition and falls back to today when a new schedule no longer contains the
    // remembered day.
    if (selectedDay !in days) selectedDay = today
    // Programmes are grouped by their start day only, so a show that crosses midnight appears
    // under the day it begins.
    val rows = schedule.filter { localDay(it.start) == selectedDay }
    // The expanded row is identified by its start time, so two rows sharing a start time open and
    // close together.
    var expandedStart by remember(channel.key()) { mutableStateOf<Long?>(null) }

    Column(modifier.background(PhoneCanvas)) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChannelLogo(channel, 56.dp, onDark = false)
            Column(Modifier.weight(1f)) {
                Text(channel.title, color = PhoneInk, fontSize = 19.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                Text(live?.title ?: channel.category, color = PhoneMuted, fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Integer division truncates, so 150,000 ms left shows as 2 minutes.
                if (live != null) Text("${((live.end - now) / 60_000).coerceAtLeast(0)} minutes left",
                    color = PhoneMuted, fontSize = 12.sp)
            }
        }
        if (live != null) {
            Column(Modifier.fillMaxWidth().background(Color.White)
                .padding(start = 18.dp, end = 18.dp, bottom = 14.dp)) {
                live.description?.let { Text(it, color = PhoneMuted, fontSize = 13.sp, maxLines = 4,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(bottom = 10.dp)) }
                // The progress lambda is read when the bar draws rather than computed here.
                LinearProgressIndicator({ live.progress(now) }, modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = GuideAccent, trackColor = GuideLine)
            }
        }
        // With no schedule, the header still shows, and `return@Column` skips the day strip and
        // the list.
        if (schedule.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopCenter) {
                Text("No programme guide for this channel.", color = PhoneMuted, fontSize = 14.sp)
            }
            return@Column
        }

        Row(Modifier.fillMaxWidth().background(Color.White)
            .horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
            for (d in days) {
                val on = d == selectedDay
                Column(
                    Modifier.clickable { selectedDay = d; expandedStart = null }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(dayLabel(d, today, now), color = if (on) GuideAccent else PhoneMuted,
                        fontSize = 14.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Medium)
                    Box(Modifier.padding(top = 6.dp).width(28.dp).height(3.dp)
                        .background(if (on) GuideAccent else Color.Transparent, RoundedCornerShape(2.dp)))
                }
            }
        }
        HorizontalDivider(color = GuideLine)

        val rowsState = rememberLazyListState()
        // Matching uses identity, so only the exact `live` instance matches. The index is -1 when
        // the live programme falls on another day or nothing is on air.
        val liveRow = rows.indexOfFirst { it === live }
        // Scroll so the live row sits just below the top, with one row of context above it.
        LaunchedEffect(channel.key(), selectedDay, liveRow >= 0) {
            // The effect is keyed on whether a live row exists, not on its index, so it re-runs
            // only when the channel changes, the day changes, or the live row appears or
            // disappears. Live at index 5 scrolls to 4, and live at index 0 scrolls to 0.
            val above = if (liveRow >= 0) (liveRow - 1).coerceAtLeast(0) else 0
            rowsState.scrollToItem(above)
        }
        LazyColumn(Modifier.fillMaxSize(), state = rowsState) {
            // Prefixing the index keeps keys unique when two programmes share a start time.
            itemsIndexed(rows, key = { i, p -> "$i-${p.start}" }) { _, p ->
                val isLive = p === live
                // Finished programmes get a muted title, while the live one takes the accent
                // colour first.
                val past = p.end <= now
                val expanded = expandedStart == p.start
                Column(
                    Modifier.fillMaxWidth()
                        .background(if (isLive) GuideAccent.copy(alpha = 0.08f) else Color.Transparent)
                        .clickable { expandedStart = if (expanded) null else p.start }
                        .padding(horizontal = 18.dp, vertical = 13.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(formatClock(p.start), Modifier.width(78.dp),
                            color = if (isLive) GuideAccent else PhoneMuted,
                            fontSize = 14.sp, fontWeight = if (isLive) FontWeight.Bold else FontWeight.Normal)
                        Text(p.title, Modifier.weight(1f),
                            color = if (isLive) GuideAccent else if (past) PhoneMuted else PhoneInk,
                            fontSize = 15.sp, fontWeight = if (isLive) FontWeight.Bold else FontWeight.Medium,
                            maxLines = if (expanded) 3 else 1, overflow = TextOverflow.Ellipsis)
                        if (isLive) Text("LIVE", Modifier.padding(start = 8.dp)
                            .background(GuideAccent, RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                    if (expanded) {
                        Column(Modifier.padding(start = 78.dp, top = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Shows the time range, then the category when present, because
                            // `listOfNotNull` drops a null category along with its separator.
                            Text(listOfNotNull("${formatClock(p.start)} – ${formatClock(p.end)}",
                                p.category).joinToString("  ·  "), color = PhoneMuted, fontSize = 12.sp)
                            p.subtitle?.let { Text(it, color = PhoneInk, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                            Text(p.description ?: "No description.", color = PhoneMuted, fontSize = 13.sp)
                        }
                    }
                }
                HorizontalDivider(modifier = Modifier.padding(start = 18.dp), color = GuideLine)
            }
        }
    }
}

/**
 * Shifts the UTC instant by the guide zone's offset at that moment before dividing by milliseconds
 * per day. `floorDiv` keeps times before the epoch on the correct day. With a +1 h offset, 23:30
 * UTC counts as the following local day.
 */
private fun localDay(time: Long): Long = Math.floorDiv(time + GuideTime.zone.getOffset(time), 86_400_000L)

/**
 * Days within one of today get relative names. Other days are formatted as a short weekday and day
 * of month, in the guide zone, by moving `now` forward or back by whole days. For a difference of
 * 3, the date is now + 259,200,000 ms.
 */
private fun dayLabel(day: Long, today: Long, now: Long): String = when (day - today) {
    0L -> "Today"; 1L -> "Tomorrow"; -1L -> "Yesterday"
    else -> SimpleDateFormat("EEE d", Locale.getDefault()).apply {
        timeZone = GuideTime.zone
    }.format(Date(now + (day - today) * 86_400_000L))
}
