/*
 * Draws media channels as rows of thumbnail, title, optional subtitle and favourite star, with one
 * TV layout and one phone layout. TvMediaBrowser and PhoneMediaList both hand their list to
 * MediaRows, which builds a LazyColumn of MediaRow items and uses ListLoadMore to ask for the next
 * page as the user nears the end. On TV, each row's focus sends its index up so the header can
 * show the current position. MediaThumbnail loads the logo URL and, when there is no logo or it is
 * loading or has failed, shows a coloured tile badged with the stream's file extension.
 */
package com.fensavan.tv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage

/**
 * Fallback tile palette, indexed by the title's hash so the same title always gets the same
 * colour.
 */
private val TILE_COLORS = listOf(
    Color(0xFF2F4A3A), Color(0xFF3A4660), Color(0xFF5A4636),
    Color(0xFF4B3A5A), Color(0xFF2F5258), Color(0xFF55493A)
)

@Composable
private fun MediaThumbnail(channel: Channel, isTelevision: Boolean, modifier: Modifier) {
    val shape = RoundedCornerShape(6.dp)
    // floorMod keeps the index in 0..5 even for negative hashes: a hash of -7 gives 5, while -7 %
    // 6 would give -1 and fail the lookup.
    val tileColor = TILE_COLORS[Math.floorMod(channel.title.hashCode(), TILE_COLORS.size)]
    // One lambda serves three cases: no logo, logo still loading, and logo failed to load.
    val fallback: @Composable () -> Unit = {
        // Block-colour tile with a play glyph and the stream format badge.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.linearGradient(listOf(tileColor, tileColor.copy(alpha = 0.72f)))
            ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.PlayArrow, contentDescription = null,
                tint = Color.White.copy(alpha = 0.85f),
                modifier = Modifier.size(if (isTelevision) 28.dp else 24.dp)
            )
            // The badge appears only when formatOf finds an extension, so extension-less URLs show
            // the glyph alone.
            val format = formatOf(channel)
            if (format.isNotEmpty()) {
                Text(
                    format,
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp)
                )
            }
        }
    }
    // Clipping the outer box rounds the corners of both the loaded image and the fallback tile.
    Box(modifier.clip(shape)) {
        // A null or blank URL skips the image request entirely and goes straight to the tile.
        if (channel.logoUrl.isNullOrBlank()) {
            fallback()
        } else {
            // SubcomposeAsyncImage lets us show the tile both while loading
            // and when the thumbnail fails to load.
            SubcomposeAsyncImage(
                model = channel.logoUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                loading = { fallback() },
                error = { fallback() }
            )
        }
    }
}

// File extension of the stream URL, uppercased and cut to four characters: "Blue.mkv" → "MKV".
private fun formatOf(channel: Channel): String {
    val url = channel.streamUrl ?: return ""
    val extension = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
    return extension.uppercase().take(4)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MediaRow(
    channel: Channel, isTelevision: Boolean, showCategory: Boolean,
    isFavorite: Boolean, onClick: () -> Unit, onLongClick: () -> Unit,
    onFocus: () -> Unit = {}
) {
    // Set only by onFocusChanged; it drives the border, the TV background and the title weight.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // Phone rows are always white, so focus changes the row's look only on TV.
    val rowBackground = if (isTelevision) {
        if (isFocused) Color(0xFF29372E) else panel
    } else {
        Color.White
    }
    // Border and background come before padding so they cover the whole row; onFocusChanged sits
    // ahead of combinedClickable so it sees that clickable's focus; the border is 0 dp and
    // transparent unless a TV row is focused.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(if (isFocused && isTelevision) 2.dp else 0.dp, if (isFocused && isTelevision) mint else Color.Transparent, shape)
            .background(rowBackground, shape)
            .onFocusChanged { isFocused = it.isFocused; if (it.isFocused) onFocus() }
            .remoteLongPress(onLongClick)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(if (isTelevision) 10.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MediaThumbnail(
            channel, isTelevision,
            Modifier
                .width(if (isTelevision) 128.dp else 104.dp)
                .height(if (isTelevision) 72.dp else 58.dp)
        )
        // weight(1f) gives the text all leftover width, pinning the star to the right end.
        Column(Modifier.weight(1f).padding(start = 14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                channel.title,
                color = if (isTelevision) Color.White else phoneInk,
                fontSize = if (isTelevision) 17.sp else 15.sp,
                lineHeight = if (isTelevision) 21.sp else 19.sp,
                fontWeight = if (isFocused) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // listOfNotNull drops a hidden or null category and a null or blank description:
            // category "News" with description "Late show" gives "News  ·  Late show", while
            // "News" with a blank description gives just "News".
            val subtitle = listOfNotNull(
                channel.category.takeIf { showCategory },
                channel.description?.takeIf { !it.isNullOrBlank() }
            ).joinToString("  ·  ")
            // Leaving out an empty Text avoids an extra 4 dp gap from spacedBy.
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    color = if (isTelevision) muted else phoneMuted,
                    fontSize = if (isTelevision) 13.sp else 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The star colour follows the layout: mint on TV, a dark green on phone.
        if (isFavorite) {
            Text("★", color = if (isTelevision) mint else Color(0xFF3E6D25), fontSize = 16.sp, modifier = Modifier.padding(start = 10.dp, end = 4.dp))
        }
    }
}

// Requests more items once the last visible row is within 15 rows of the end.
@Composable
internal fun ListLoadMore(state: LazyListState, count: Int, enabled: Boolean, onLoadMore: () -> Unit) {
    // Keyed on state and count so the check is rebuilt when the list grows; derivedStateOf only
    // reports changes of the boolean, not every scroll frame. With count 100, a last visible index
    // of 85 gives 85 >= 85, so true; an empty list is never near the end.
    val nearEnd by remember(state, count) {
        derivedStateOf {
            val lastVisible = state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            count > 0 && lastVisible >= count - 15
        }
    }
    // Runs again when a page arrives and count changes, so if the user is still near the end and
    // loading is allowed it asks again; while none of the three keys change it fires only once.
    LaunchedEffect(nearEnd, enabled, count) {
        if (nearEnd && enabled) onLoadMore()
    }
}

@Composable
private fun MediaRows(
    list: List<Channel>,
    isTelevision: Boolean,
    showCategory: Boolean,
    stateKey: Any,
    isLoading: Boolean,
    isComplete: Boolean,
    isFavorite: (Channel) -> Boolean,
    onToggleFavorite: (Channel) -> Unit,
    onOpen: (Channel) -> Unit,
    onLoadMore: () -> Unit,
    onScrollIndex: (Int) -> Unit = {},
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier
) {
    // Remembered per stateKey, so a new key starts a fresh list scrolled to the top.
    val listState = remember(stateKey) { LazyListState() }
    // Loading is enabled only when no page is in flight and the list is not complete, so
    // onLoadMore is never called during a load or after the last page.
    ListLoadMore(listState, list.size, !isLoading && !isComplete, onLoadMore)
    LazyColumn(
        state = listState,
        modifier = modifier,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(if (isTelevision) 8.dp else 6.dp)
    ) {
        // Keys must be unique across the list, as LazyColumn requires; stable keys let rows keep
        // their identity when pages are appended.
        itemsIndexed(list, key = { _, m -> m.key() }) { index, channel ->
            MediaRow(
                channel = channel,
                isTelevision = isTelevision,
                showCategory = showCategory,
                isFavorite = isFavorite(channel),
                onClick = { onOpen(channel) },
                onLongClick = { onToggleFavorite(channel) },
                onFocus = { onScrollIndex(index) }
            )
        }
        // The footer is an extra item outside list.size, so it never affects the near-end check.
        if (isLoading) item { MediaRowsFooter(isTelevision) }
    }
}

@Composable
fun TvMediaBrowser(
    channels: List<Channel>, groupLabel: String, showCategory: Boolean,
    isLoading: Boolean, isComplete: Boolean, emptyMessage: String?,
    searchField: @Composable () -> Unit,
    isFavorite: (Channel) -> Boolean, onToggleFavorite: (Channel) -> Unit,
    onOpen: (Channel) -> Unit, onLoadMore: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Reset to 0 whenever the group changes; row focus updates it through onScrollIndex.
    var focusedIndex by remember(groupLabel) { mutableIntStateOf(0) }
    Column(modifier.background(ink).padding(start = 24.dp, top = 22.dp, end = 28.dp), verticalArrangement = Arrangement.Top) {
        Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Media".uppercase(), color = mint, fontSize = 12.sp, fontWeight = FontWeight.Black)
                Text(groupLabel, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            searchField()
            // Focus on index 2 of 1250 channels with more to load shows "3 / 1,250+"; the
            // thousands separator follows the default locale, and an empty list shows nothing.
            Text(
                if (channels.isEmpty()) "" else "${focusedIndex + 1} / ${String.format("%,d", channels.size)}${if (isComplete) "" else "+"}",
                color = muted, fontSize = 15.sp, modifier = Modifier.padding(start = 16.dp)
            )
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Branches are tested in order: an empty list while loading shows the loading view, an
            // empty finished list shows emptyMessage or the default text, and anything else shows
            // the rows.
            when {
                channels.isEmpty() && isLoading -> BrowseLoading(emptyMessage, true)
                channels.isEmpty() -> Text(emptyMessage ?: "No videos here yet.", color = muted)
                else -> MediaRows(
                    channels, isTelevision = true, showCategory = showCategory,
                    stateKey = groupLabel, isLoading = isLoading, isComplete = isComplete,
                    isFavorite = isFavorite, onToggleFavorite = onToggleFavorite,
                    onOpen = onOpen, onLoadMore = onLoadMore,
                    onScrollIndex = { focusedIndex = it },
                    contentPadding = PaddingValues(bottom = 24.dp),
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

@Composable
fun PhoneMediaList(
    channels: List<Channel>, showCategory: Boolean,
    stateKey: Any, isLoading: Boolean, isComplete: Boolean,
    isFavorite: (Channel) -> Boolean, onToggleFavorite: (Channel) -> Unit,
    onOpen: (Channel) -> Unit, onLoadMore: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The phone layout passes no onScrollIndex, so row focus reports nothing; the caller's
    // stateKey decides when scrolling resets.
    MediaRows(
        channels, isTelevision = false, showCategory = showCategory,
        stateKey = stateKey, isLoading = isLoading, isComplete = isComplete,
        isFavorite = isFavorite, onToggleFavorite = onToggleFavorite,
        onOpen = onOpen, onLoadMore = onLoadMore,
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 20.dp),
        modifier = modifier
    )
}
