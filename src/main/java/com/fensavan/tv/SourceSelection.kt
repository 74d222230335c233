package com.fensavan.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The sources panel of both home screens: "All sources", one row per source with its load progress
 * or failure, refresh and edit, and the button that adds a source. Selecting rows narrows what the
 * home screen shows; on TV the guide's time zone is chosen here too.
 */
@Composable
internal fun SourceSelection(
    summaries: List<SourceSummary>,
    loads: Map<String, SourceLoad>,
    selectedSourceIds: Set<String>,
    isTelevision: Boolean,
    onSelect: (String?) -> Unit,
    onRefresh: (String) -> Unit,
    onEdit: (CatalogSource) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val accent = if (isTelevision) mint else Color(0xFF3E6D25)
    val secondary = if (isTelevision) muted else phoneMuted
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Sources", Modifier.weight(1f), color = if (isTelevision) Color.White else phoneInk,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Button(onClick = onAdd) { Text("Add source") }
            }
        }
        item { SourceSelectionAllSourcesItem(selectedSourceIds, isTelevision, onSelect)(this) }
        if (summaries.isEmpty()) item { SourceSelectionEmptyMessage(secondary)(this) }
        items(
            summaries.size,
            key = SourceItemKey({ it.source.id }, summaries),
            contentType = SourceItemContentType(SourceItemNoContentType(), summaries),
        ) { index ->
            val summary = summaries[index]
            val load = loads[summary.source.id]
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    SourceSelectionRow(
                        summary.source.name,
                        sourceDetail(summary, load),
                        summary.source.id in selectedSourceIds,
                        isTelevision,
                        SourceSelectAction(onSelect, summary),
                    )
                }
                IconButton(onClick = SourceRefreshAction(onRefresh, summary)) {
                    SourceSelectionRowRefreshIcon(summary.source.name, accent)()
                }
                if (summary.source.editable) {
                    TextButton(onClick = SourceEditAction(onEdit, summary)) { Text("Edit", color = accent) }
                }
            }
            // A source still loading shows how far it got, as a bar when its total is known.
            val total = load?.total ?: load?.groupsTotal
            if (load != null && load.failure == null && total != null && total > 0) {
                val done = if (load.total != null) load.loaded else load.groupsDone ?: 0
                LinearProgressIndicator({ done.toFloat() / total }, Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    color = accent)
            }
        }
        if (isTelevision) item { GuideZoneRow() }
    }
}

/** The line under a source's name: its failure, its load progress, or its counts. */
internal fun sourceDetail(summary: SourceSummary, load: SourceLoad?): String = when {
    load?.failure != null -> load.failure
    load != null -> "Loading: ${"%,d".format(load.loaded)}" + (load.total?.let { " of ${"%,d".format(it)}" } ?: "") +
        (load.groupsTotal?.let { " · ${load.groupsDone ?: 0} of $it ${load.groupNoun}" } ?: "")
    else -> "${"%,d".format(summary.channelCount)} items · ${summary.groupCount} groups"
}

/** The guide's time zone: the current choice, and the picker that opens under it. */
@Composable
internal fun GuideZoneRow() {
    val context = LocalContext.current
    val picking = remember { mutableStateOf(false) }
    val currentFocus = remember { FocusRequester() }
    val selected = GuideTime.zoneId
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        ZoneOption(
            label = "Guide time zone: " + (selected?.let { GuideTime.offsetLabel(GuideTime.zone) + "  " + it.replace('_', ' ') }
                ?: "Automatic"),
            selected = false,
            modifier = Modifier,
            onClick = { picking.value = !picking.value },
        )
        if (picking.value) {
            val zones = remember { GuideTime.zones() }
            LazyColumn(Modifier.heightIn(max = 360.dp).background(panel, RoundedCornerShape(8.dp))) {
                item { GuideZoneAutomaticItem(selected, currentFocus, context, picking)(this) }
                items(zones.size) { GuideZoneItem(zones, selected, currentFocus, context, picking)(this, it) }
            }
            // The current choice takes focus; it may lie outside the composed rows, then focus stays.
            LaunchedEffect(Unit) { runCatching { currentFocus.requestFocus() } }
        }
    }
}

/** The search box of the home screens. */
@Composable
internal fun HomeSearchField(query: String, onSearch: (String) -> Unit, isTelevision: Boolean, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = query,
        onValueChange = onSearch,
        modifier = modifier,
        singleLine = true,
        placeholder = { Text("Search") },
        textStyle = TextStyle(color = if (isTelevision) Color.White else phoneInk, fontSize = 15.sp),
    )
}

/** Sync state, load progress and the latest message, under the home screens' top bar. */
@Composable
internal fun HomeStatus(syncing: Boolean, progress: String?, message: String?, isTelevision: Boolean) {
    val secondary = if (isTelevision) muted else phoneMuted
    if (syncing) LinearProgressIndicator(Modifier.fillMaxWidth(), color = if (isTelevision) mint else Color(0xFF3E6D25))
    progress?.let { Text(it, color = secondary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp)) }
    message?.let {
        Text(it, color = if (isTelevision) Color(0xFFFFB4A9) else Color(0xFFB3261E), fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 2.dp))
    }
}
