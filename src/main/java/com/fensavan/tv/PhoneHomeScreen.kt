package com.fensavan.tv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The phone home screen: a top bar (plan, sources, search), the open section and the section bar.
 * Live TV lists the channels with what is on now; Movies and Series show one shelf per group, or
 * the poster grid of one group or search; Media lists its items. The group drawer and the sources
 * panel replace the section while they are shown.
 */
@Composable
internal fun PhoneHomeScreen(
    onSwitchLayout: (() -> Unit)?,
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
    request: (List<Channel>) -> Unit,
    now: Long,
    plan: AppPlan?,
    onGetPremium: () -> Unit,
    loadingItems: Boolean,
    endReached: Boolean,
    shelf: suspend (String) -> List<Channel>,
    loadFirst: () -> Unit,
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
) {
    // An empty list that is neither loading nor complete asks for its first page.
    LaunchedEffect(activeSection, activeCategory, catalog.isEmpty(), loadingItems, endReached) {
        if (catalog.isEmpty() && !loadingItems && !endReached) loadFirst()
    }
    val more = { loadMore(activeCategory) }
    Column(Modifier.fillMaxSize().background(phoneCanvas)) {
        Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(activeSection, Modifier.weight(1f), color = phoneInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                PlanChip(plan, active = false, onClick = onGetPremium)
                TextButton(onClick = onShowSources) { Text("Sources", color = Color(0xFF3E6D25)) }
                onSwitchLayout?.let { TextButton(onClick = it) { Text("TV layout", color = Color(0xFF3E6D25)) } }
            }
            HomeSearchField(query, onSearch, isTelevision = false, Modifier.fillMaxWidth())
            HomeStatus(syncing, progress, message, isTelevision = false)
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val shelves = activeSection != "Live TV" && activeSection != "Media" && activeCategory == ALL_GROUPS && query.isBlank()
            when {
                showSources -> SourceSelection(
                    summaries, loads, sources, isTelevision = false,
                    onSelect = onToggleSource, onRefresh = onRefresh, onEdit = onEdit, onAdd = onAdd,
                    modifier = Modifier.fillMaxSize().padding(14.dp),
                )

                showGroups -> LazyColumn(Modifier.fillMaxSize().background(Color.White), contentPadding = PaddingValues(10.dp)) {
                    items(
                        categories.size,
                        key = GroupItemKey({ it }, categories),
                        contentType = GroupItemContentType(GroupItemNoContentType, categories),
                    ) { GroupItemContent(categories, activeCategory, onCategory)(this, it) }
                }

                shelves -> PhoneVodShelves(activeSection, sources, categories.filter { it != ALL_GROUPS }, shelf,
                    onCategory, isFavorite, onSelect, onFavorite)

                else -> Column(Modifier.fillMaxSize()) {
                    LazyColumn(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)) {
                        item { GroupsButton(onToggleGroups, activeCategory)(this) }
                    }
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        when {
                            catalog.isEmpty() && loadingItems -> BrowseLoading(emptyNotice, false)
                            catalog.isEmpty() -> Text(emptyNotice ?: "Nothing here yet.", color = phoneMuted)
                            activeSection == "Live TV" -> PhoneChannelList(catalog, activeCategory, loadingItems, endReached,
                                isFavorite, onFavorite, onSelect, nowAndNext, request, now, more)
                            activeSection == "Media" -> PhoneMediaList(
                                catalog, showCategory = activeCategory == ALL_GROUPS, stateKey = activeCategory,
                                isLoading = loadingItems, isComplete = endReached, isFavorite = isFavorite,
                                onToggleFavorite = onFavorite, onOpen = onSelect, onLoadMore = more, modifier = Modifier.fillMaxSize(),
                            )
                            else -> PhoneVodGrid(catalog, loadingItems, endReached, isFavorite, onFavorite, onSelect, more)
                        }
                    }
                }
            }
        }
        NavigationBar(containerColor = Color.White) {
            for (section in sections) {
                NavigationBarItem(
                    selected = section == activeSection,
                    onClick = { onSection(section) },
                    icon = { SectionIconContent(section)() },
                    label = { Text(section) },
                )
            }
        }
    }
}

/** Live channels with the programme on now; the rows shown are handed to [request] for their guide. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PhoneChannelList(
    channels: List<Channel>,
    group: String,
    isLoading: Boolean,
    isComplete: Boolean,
    isFavorite: (Channel) -> Boolean,
    onFavorite: (Channel) -> Unit,
    onSelect: (Channel) -> Unit,
    nowAndNext: (Channel) -> Pair<Programme?, Programme?>,
    request: (List<Channel>) -> Unit,
    now: Long,
    onLoadMore: () -> Unit,
) {
    val listState = remember(group) { LazyListState() }
    VisibleRowsEffect(listState, channels, request)
    ListLoadMore(listState, channels.size, !isLoading && !isComplete, onLoadMore)
    LazyColumn(
        Modifier.fillMaxSize(), listState,
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items(channels.size, key = { channels[it].key() }) { index ->
            val channel = channels[index]
            Row(
                Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(8.dp))
                    .combinedClickable(onClick = ChannelClick(onSelect, channel), onLongClick = ToggleFavoriteClick(onFavorite, channel))
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ChannelLogo(channel, 44.dp, false)
                Column(Modifier.weight(1f)) {
                    Text(channel.title, color = phoneInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    GuideSummary(nowAndNext(channel), false, now = now, compact = true)
                }
                Text(if (isFavorite(channel)) "★" else "☆", color = Color(0xFF3E6D25), fontSize = 18.sp,
                    modifier = Modifier.clickable(onClick = ToggleFavoriteClick(onFavorite, channel)).padding(6.dp))
            }
        }
        if (isLoading) item { MediaRowsFooter(false) }
    }
}

/** One shelf per group of a Movies or Series section; a shelf's header opens the group's grid. */
@Composable
private fun PhoneVodShelves(
    section: String,
    sources: Set<String>,
    groups: List<String>,
    shelf: suspend (String) -> List<Channel>,
    onOpenGroup: (String) -> Unit,
    isFavorite: (Channel) -> Boolean,
    onOpen: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
) {
    // A new section or source choice starts with empty shelves.
    val stateKey = section to sources
    val shelves = remember(stateKey) { mutableStateMapOf<String, List<Channel>?>() }
    val content = PhoneVodShelvesShelfContent(groups, stateKey, shelves, shelf, onOpenGroup, isFavorite, onOpen, onToggleFavorite)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        items(
            groups.size,
            key = PhoneVodShelvesItemKey({ it }, groups),
            contentType = PhoneVodShelvesItemContentType(PhoneVodShelvesNullContentType(), groups),
        ) { content(this, it) }
    }
}

/** The poster grid of one group or search on the phone. */
@Composable
private fun PhoneVodGrid(
    items: List<Channel>,
    isLoading: Boolean,
    isComplete: Boolean,
    isFavorite: (Channel) -> Boolean,
    onToggleFavorite: (Channel) -> Unit,
    onOpen: (Channel) -> Unit,
    onLoadMore: () -> Unit,
) {
    val content = PhoneVodGridItemContent(items, isFavorite, onOpen, onToggleFavorite)
    LazyVerticalGrid(
        GridCells.Adaptive(108.dp), Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(
            items.size,
            key = PhoneVodGridKeyFn({ _, channel -> channel.key() }, items),
            span = PhoneVodGridSpanFn({ _, _, _ -> GridItemSpan(1) }, items),
            contentType = PhoneVodGridContentTypeFn(items),
        ) { content(this, it) }
        // The last cell asks for the next page once it comes into view.
        if (!isComplete) item(span = { GridItemSpan(maxLineSpan) }) {
            LaunchedEffect(items.size, isLoading) { if (!isLoading) onLoadMore() }
            if (isLoading) MediaRowsFooter(false)
        }
    }
}
