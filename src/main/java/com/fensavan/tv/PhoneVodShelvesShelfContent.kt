/*
 * Renders one group's shelf as an item of a lazy list. It reads the group name at the given index,
 * starts a load of that group's channels into the shared shelves map, and then draws whatever that
 * map holds for the group. The map is the only state shared between loading and drawing. No entry
 * or a null entry shows a spinner, an empty list hides the item, and a non-empty list shows a
 * header and a LazyRow of channels built by PhoneVodShelvesRowContent. Tapping the header passes
 * the group name to onOpenGroup.
 */
package com.fensavan.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One group shelf of the phone VOD list: a tappable header row followed by
// either a loading spinner or a horizontal row of the group's channels.
class PhoneVodShelvesShelfContent(
    private val items: List<String>,
    private val stateKey: Any?,
    private val shelves: SnapshotStateMap<String, List<Channel>?>,
    private val loadShelf: suspend (String) -> List<Channel>,
    private val onOpenGroup: (String) -> Unit,
    private val isFavorite: (Channel) -> Boolean,
    private val onOpen: (Channel) -> Unit,
    private val onToggleFavorite: (Channel) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or the list lookup throws.
        val group = items[index]
        // Keyed by both stateKey and the group, so the fetch restarts when
        // either of them changes.
        LaunchedEffect(stateKey, group) {
            // Fetches only when the group has no entry yet; while it loads the entry is null and
            // the spinner shows.
            VodShelvesLoadShelf(shelves, group, loadShelf)(this)
        }
        // Groups that loaded empty are skipped entirely, header included.
        val shelf = shelves[group]
        // The map is snapshot state, so writing a loaded list for this group recomposes this item.
        // A missing key and a stored null both read as null here, so both fall through to the
        // spinner.
        if (shelf != null && shelf.isEmpty()) return
        Column {
            // Remembered against onOpenGroup and group, so the click lambda is rebuilt only when
            // the callback or the group changes.
            val onOpenGroupItem = remember(onOpenGroup, group) {
                { onOpenGroup(group) }
            }
            // clickable comes before padding, so the padded area also responds to taps.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpenGroupItem)
                    .padding(horizontal = 14.dp, vertical = 4.dp),
            ) {
                // A small rounded accent bar, 4 by 18 dp, in front of the title.
                Box(
                    Modifier
                        .width(4.dp)
                        .height(18.dp)
                        .background(Color(0xFF3E6D25), RoundedCornerShape(2.dp))
                )
                // weight(1f) gives the title whatever width the bar and the chevron leave. A long
                // group name is therefore cut to one ellipsized line and does not push the chevron
                // out of the row.
                Text(
                    text = group,
                    color = phoneInk,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                )
                Text("›", color = phoneInk, fontSize = 24.sp)
            }
            // A null shelf here means the list is not loaded yet. The empty case has already
            // returned above.
            if (shelf == null) {
                // Loading placeholder while the shelf is being fetched.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(236.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        color = Color(0xFF3E6D25),
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(22.dp),
                    )
                }
            } else {
                val contentPadding = PaddingValues(horizontal = 14.dp)
                val horizontalArrangement = Arrangement.spacedBy(10.dp)
                // The row content is rebuilt only when the shelf list or one of the three
                // callbacks changes. A new list object written to the map produces new content.
                val fullContent = remember(shelf, isFavorite, onOpen, onToggleFavorite) {
                    PhoneVodShelvesRowContent(shelf, isFavorite, onOpen, onToggleFavorite)
                }
                LazyRow(
                    contentPadding = contentPadding,
                    horizontalArrangement = horizontalArrangement,
                    modifier = Modifier.padding(top = 8.dp),
                    content = fullContent,
                )
            }
        }
    }
}
