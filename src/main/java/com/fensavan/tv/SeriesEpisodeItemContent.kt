/*
 * Renders one episode row of a lazy list: the episode at the given index becomes a clickable,
 * focusable row with its title, an optional resume label and a play marker. A click runs an
 * EpisodePlayAction that receives the season MutableState holders themselves rather than their
 * current values. The resume position comes from episodeResume, which is given the series, the
 * Xtream season map, the Xtream config and the active season. The label shows only when that
 * position is above zero. One instance is built with all dependencies and then invoked once per
 * index.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds every dependency a row needs, so one instance can render any index; foreground, muted and
 * accent colour the title, the resume label and the play marker.
 */
internal class SeriesEpisodeItemContent(
    private val items: List<SeriesEpisode>,
    private val isTelevision: Boolean,
    private val activeSeason: MutableState<SeriesSeason?>,
    private val m3uSeasons: MutableState<Map<String, List<Channel>>>,
    private val onPlayEpisode: (Channel) -> Unit,
    private val series: Channel,
    private val xtreamSeasons: MutableState<Map<String, XtreamSeason>>,
    private val xtreamConfig: XtreamConfig?,
    private val playback: StalkerPlayback?,
    private val foreground: Color,
    private val muted: Color,
    private val accent: Color,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val episode = items[index]
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(if (isTelevision) panel else Color.White, RoundedCornerShape(6.dp))
                .clickable(
                    onClick = remember(
                        activeSeason, m3uSeasons, onPlayEpisode, series, episode,
                        xtreamSeasons, xtreamConfig, playback
                    ) {
                        // Remembered against every value it captures, so a new action is built
                        // only when one of them changes and the click handler stays the same
                        // object across recompositions.
                        EpisodePlayAction(
                            onPlayEpisode = onPlayEpisode,
                            series = series,
                            episode = episode,
                            xtreamConfig = xtreamConfig,
                            playback = playback,
                            activeSeasonState = activeSeason,
                            m3uSeasonsState = m3uSeasons,
                            xtreamSeasonsState = xtreamSeasons,
                        )
                    }
                )
                .focusable()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = episode.title,
                color = foreground,
                modifier = Modifier.weight(1f)
            )
            // Reading the active season here makes the row recompose when it changes, and the
            // value serves as a key for the resume lookup below.
            val version = activeSeason.value
            // Saved position is re-read when the episode or the selected season changes.
            val resume = remember(episode.id, version) {
                episodeResume(context, series, xtreamSeasons.value, xtreamConfig, activeSeason.value, episode)
            }
            // A position of zero or less means nothing was saved, so the row shows only the title
            // and the play marker.
            if (resume > 0L) {
                Text(
                    "Resume ${formatPosition(resume)}",
                    color = muted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(end = 12.dp)
                )
            }
            Text("▶", color = accent)
        }
    }
}
