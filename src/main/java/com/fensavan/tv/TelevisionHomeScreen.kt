package com.fensavan.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The TV home screen: the section rail on the left, then the open section. Live TV shows the
 * preview of the playing channel above the guide grid (with the group column when shown); Movies
 * and Series show one shelf per group, or the poster grid of one group or search; Media shows the
 * media browser. The sources panel replaces the section while [showSources] is set.
 */
@Composable
internal fun TelevisionHomeScreen(
    onSwitchLayout: (() -> Unit)?,
    tvPlayback: ChannelPlayback?,
    previewLocked: Boolean,
    catalog: List<Channel>,
    summaries: List<SourceSummary>,
    activeSection: String,
    sections: List<String>,
    showSources: Boolean,
    showGroups: Boolean,
    sources: Set<String>,
    categories: List<String>,
    activeCategory: String,
    query: String,
    onSearch: (String) -> Unit,
    isFavorite: (Channel) -> Boolean,
    onFavorite: (Channel) -> Unit,
    message: String?,
    progress: String?,
    loads: Map<String, SourceLoad>,
    onEdit: (CatalogSource) -> Unit,
    emptyNotice: String?,
    nowAndNext: (Channel) -> Pair<Programme?, Programme?>,
    programmes: (Channel) -> List<Programme>,
    request: (List<Channel>) -> Unit,
    now: Long,
    plan: AppPlan?,
    onGetPremium: () -> Unit,
    loadingItems: Boolean,
    endReached: Boolean,
    vod: VodDetailsController,
    shelf: suspend (String) -> List<Channel>,
    syncing: Boolean,
    onRefresh: (String) -> Unit,
    loadMore: (String) -> Unit,
    onSection: (String) -> Unit,
    onShowSources: () -> Unit,
    onToggleGroups: () -> Unit,
    onToggleSource: (String?) -> Unit,
    onCategory: (String) -> Unit,
    onSelect: (Channel) -> Unit,
    onAdd: () -> Unit,
    onWatchPreview: () -> Unit,
) {
    Row(Modifier.fillMaxSize().background(ink)) {
        Column(
            Modifier.width(210.dp).fillMaxHeight().background(panel).padding(vertical = 20.dp, horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (section in sections) {
                TvRailItem(section, section == activeSection && !showSources, { SectionIconContent(section)() }) { onSection(section) }
            }
            TvRailItem("Sources", showSources, null, onShowSources)
            onSwitchLayout?.let { TvRailItem("Phone layout", false, null, it) }
            Spacer(Modifier.weight(1f))
            PlanChip(plan, active = true, onClick = onGetPremium)
        }
        Column(Modifier.weight(1f).fillMaxHeight().padding(start = 24.dp, top = 18.dp, end = 24.dp)) {
            HomeStatus(syncing, progress, message, isTelevision = true)
            val search: @Composable () -> Unit = { HomeSearchField(query, onSearch, isTelevision = true, Modifier.width(280.dp)) }
            when {
                showSources -> SourceSelection(
                    summaries, loads, sources, isTelevision = true,
                    onSelect = onToggleSource, onRefresh = onRefresh, onEdit = onEdit, onAdd = onAdd,
                    modifier = Modifier.fillMaxSize(),
                )

                activeSection == "Media" -> TvMediaBrowser(
                    channels = catalog, groupLabel = activeCategory, showCategory = activeCategory == ALL_GROUPS,
                    isLoading = loadingItems, isComplete = endReached, emptyMessage = emptyNotice,
                    searchField = search, isFavorite = isFavorite, onToggleFavorite = onFavorite,
                    onOpen = onSelect, onLoadMore = { loadMore(activeCategory) }, modifier = Modifier.fillMaxSize(),
                )

                activeSection == "Live TV" -> Column(Modifier.fillMaxSize()) {
                    val playing = tvPlayback?.channel
                    if (tvPlayback != null) {
                        val number = catalog.indexOfFirst { it.key() == playing?.key() }.takeIf { it >= 0 }?.plus(1)
                        TvLivePreview(
                            playback = tvPlayback, number = number, locked = previewLocked,
                            guide = playing?.let(nowAndNext) ?: (null to null), now = now,
                            modifier = Modifier.fillMaxWidth().height(230.dp).padding(bottom = 14.dp),
                            onOpen = onWatchPreview,
                        )
                    }
                    Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        CategoryChip(if (activeCategory == ALL_GROUPS) "Groups" else activeCategory, showGroups, onToggleGroups)
                        search()
                    }
                    Row(Modifier.fillMaxSize()) {
                        if (showGroups) TvGroupColumn(categories, activeCategory, onCategory, Modifier.width(220.dp).fillMaxHeight())
                        val listState = remember(activeCategory, query) { LazyListState() }
                        val playingIndex = catalog.indexOfFirst { it.key() == playing?.key() }
                        ListLoadMore(listState, catalog.size, !loadingItems && !endReached) { loadMore(activeCategory) }
                        when {
                            catalog.isEmpty() && loadingItems -> BrowseLoading(emptyNotice, true)
                            catalog.isEmpty() -> Text(emptyNotice ?: "No channels here yet.", color = muted)
                            else -> TvGuideGrid(
                                channels = catalog, playingKey = playing?.key(), scheduleFor = programmes, now = now,
                                listState = listState, playingIndex = playingIndex, playingFocus = remember { FocusRequester() },
                                loadingItems = loadingItems, isFavorite = isFavorite, onToggleFavorite = onFavorite,
                                onChannelSelected = onSelect, onRowsShown = request, modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                        }
                    }
                }

                activeCategory == ALL_GROUPS && query.isBlank() -> Column(Modifier.fillMaxSize()) {
                    Row(Modifier.padding(bottom = 10.dp)) { search() }
                    TvVodShelves(activeSection, sources, categories.filter { it != ALL_GROUPS }, shelf, isFavorite, onFavorite, onSelect, onCategory)
                }

                else -> TvVodBrowser(
                    activeSection, activeCategory, catalog, loadingItems, endReached, emptyNotice, vod, search,
                    isFavorite, onFavorite, onSelect, { onCategory(ALL_GROUPS) }, { loadMore(activeCategory) },
                )
            }
        }
    }
}

/** One entry of the TV section rail. */
@Composable
private fun TvRailItem(label: String, active: Boolean, icon: (@Composable () -> Unit)?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(if (active) Color(0xFF29372E) else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        icon?.invoke()
        Text(label, color = if (active) mint else Color.White, fontSize = 16.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium)
    }
}

/** One row of posters per group of a Movies or Series section; a group's header opens its grid. */
@Composable
private fun TvVodShelves(
    section: String,
    sources: Set<String>,
    groups: List<String>,
    shelf: suspend (String) -> List<Channel>,
    isFavorite: (Channel) -> Boolean,
    onFavorite: (Channel) -> Unit,
    onOpen: (Channel) -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    // A new section or source choice starts with empty shelves.
    val shelves = remember(section, sources) { mutableStateMapOf<String, List<Channel>?>() }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        items(groups, key = { it }) { group ->
            LaunchedEffect(shelves, group) { VodShelvesLoadShelf(shelves, group, shelf)(this) }
            val titles = shelves[group]
            if (titles?.isEmpty() == true) return@items
            Text(
                "$group  ›", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable(onClick = TvVodShelvesOpenGroup(onOpenGroup, group)).padding(vertical = 6.dp),
            )
            if (titles == null) LoadingRow()
            else LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                items(titles, key = { it.key() }) { channel ->
                    PosterCard(channel, true, isFavorite(channel), TvVodShelvesOpenCallback(onOpen, channel),
                        TvVodShelvesToggleCallback(onFavorite, channel), Modifier.width(140.dp))
                }
            }
        }
    }
}

/**
 * The poster grid of one group or search on TV; the focused title's details sit above the grid.
 */
@Composable
private fun TvVodBrowser(
    section: String,
    group: String,
    items: List<Channel>,
    isLoading: Boolean,
    isComplete: Boolean,
    emptyMessage: String?,
    vod: VodDetailsController,
    searchField: @Composable () -> Unit,
    isFavorite: (Channel) -> Boolean,
    onToggleFavorite: (Channel) -> Unit,
    onOpen: (Channel) -> Unit,
    onAllGroups: () -> Unit,
    onLoadMore: () -> Unit,
) {
    val focusedIndex = remember(section, group) { mutableIntStateOf(0) }
    val gridState = remember(section, group) { LazyGridState() }
    val focused = items.getOrNull(focusedIndex.intValue)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(section.uppercase(), color = mint, fontSize = 12.sp, fontWeight = FontWeight.Black)
                Text(group, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
            CategoryChip(ALL_GROUPS, false, onAllGroups)
            Spacer(Modifier.width(12.dp))
            searchField()
            Text(
                if (items.isEmpty()) "" else "${focusedIndex.intValue + 1} / ${"%,d".format(items.size)}${if (isComplete) "" else "+"}",
                color = muted, fontSize = 15.sp, modifier = Modifier.padding(start = 16.dp),
            )
        }
        if (focused != null) {
            LaunchedEffect(focused.key()) { vod.request(focused) }
            // Read so the details recompose when fetched ones arrive.
            vod.version
            val info = vod.info(focused)
            Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                Text(focused.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(listOfNotNull(info.year, info.genre, info.duration, info.rating?.let { "★ %.1f".format(it) }).joinToString("  ·  "),
                    color = muted, fontSize = 13.sp)
                info.plot?.let { Text(it, color = muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            when {
                items.isEmpty() && isLoading -> BrowseLoading(emptyMessage, true)
                items.isEmpty() -> Text(emptyMessage ?: "Nothing here yet.", color = muted)
                else -> LazyVerticalGrid(
                    GridCells.Adaptive(150.dp), Modifier.fillMaxSize(), gridState,
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    val content = VodItemContent(items, isFavorite, onOpen, onToggleFavorite, focusedIndex)
                    items(
                        items.size,
                        key = TvVodBrowserItemKey({ _, item -> (item as Channel).key() }, items),
                        span = VodItemSpan({ _, _, _ -> GridItemSpan(1) }, items),
                        contentType = VodItemContentType(items),
                    ) { content(this, it) }
                    // The last cell asks for the next page once it comes into view.
                    if (!isComplete) item(span = { GridItemSpan(maxLineSpan) }) {
                        LaunchedEffect(items.size, isLoading) { if (!isLoading) onLoadMore() }
                        if (isLoading) LoadingRow()
                    }
                }
            }
        }
    }
}
