/*
 * Shows a series' seasons and episodes in two steps keyed on the series. The first effect picks
 * one source and fetches the season list. Setting the first season active then triggers the second
 * effect, which fills in that season's episodes. Season and episode maps from the first step are
 * held in state, so the second step can use them without another request. A status line reports
 * failure, loading or emptiness above the episode rows.
 */
package com.fensavan.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A series' seasons and episodes: from the Xtream server ([xtream]), the Stalker portal (the
 * series' stalkerPlayback) or the M3U playlist's episode rows (through [onCatalog]). Choosing an
 * episode hands its playable channel to [onPlaySeriesEpisode].
 */
@Composable
internal fun SeriesScreen(
    series: Channel,
    xtream: XtreamConfig?,
    vod: VodDetailsController,
    isTelevision: Boolean,
    onBack: () -> Unit,
    onPlaySeriesEpisode: (Channel) -> Unit,
    onCatalog: suspend (Channel) -> List<Channel>,
) {
    val context = LocalContext.current
    val playback = series.stalkerPlayback
    // Every holder is keyed on series, so opening another series starts from empty state.
    val activeSeason = remember(series) { mutableStateOf<SeriesSeason?>(null) }
    val m3uSeasons = remember(series) { mutableStateOf<Map<String, List<Channel>>>(emptyMap()) }
    val xtreamSeasons = remember(series) { mutableStateOf<Map<String, XtreamSeason>>(emptyMap()) }
    var seasons by remember(series) { mutableStateOf<List<SeriesSeason>?>(null) }
    var episodes by remember(series) { mutableStateOf<List<SeriesEpisode>?>(null) }
    var failure by remember(series) { mutableStateOf<String?>(null) }
    BackHandler(onBack = onBack)

    // M3U series carry an "m3u:" id and get their episodes from the catalog, grouped by season.
    LaunchedEffect(series) {
        runCatching {
            withContext(Dispatchers.IO) {
                when {
                    // The "m3u:" check comes first, so such an id never reaches XtreamClient even
                    // when an Xtream config is present.
                    series.xtreamSeriesId?.startsWith("m3u:") == true ->
                        Triple(onCatalog(series).groupBy { it.category }, emptyMap<String, XtreamSeason>(), null)
                    xtream != null && series.xtreamSeriesId != null -> {
                        val (info, found) = XtreamClient.seriesDetails(xtream, series.xtreamSeriesId)
                        // Seasons are indexed by their number, which later serves as the
                        // SeriesSeason id used to look them up.
                        Triple(emptyMap(), found.associateBy { it.number }, info)
                    }
                    else -> Triple(emptyMap(), emptyMap(), null)
                }
            }.let { (m3u, xtreamFound, info) ->
                info?.let { vod.put(series, it) }
                m3uSeasons.value = m3u
                xtreamSeasons.value = xtreamFound
                when {
                    // Sources are tried in order: M3U categories, where id and title are the same,
                    // then Xtream seasons, then the Stalker portal on the IO dispatcher.
                    m3u.isNotEmpty() -> m3u.keys.map { SeriesSeason(it, it) }
                    xtreamFound.isNotEmpty() -> xtreamFound.values.map { SeriesSeason(it.number, it.title) }
                    playback?.movieId != null -> withContext(Dispatchers.IO, SeriesScreenSeasons(playback, playback.movieId))
                    else -> emptyList()
                }
            }
        }.onSuccess { seasons = it; activeSeason.value = it.firstOrNull() }
            .onFailure { failure = it.message ?: "Could not load this series." }
    }
    val season = activeSeason.value
    LaunchedEffect(series, season) {
        // Cleared before the null check, so each change of season shows the loading line until its
        // episodes arrive.
        episodes = null
        season ?: return@LaunchedEffect
        runCatching {
            // An M3U episode's id is its stream address, or an empty string when it has none.
            m3uSeasons.value[season.id]?.map { SeriesEpisode(it.streamUrl.orEmpty(), it.title) }
                ?: xtreamSeasons.value[season.id]?.episodes?.map { SeriesEpisode(it.id, it.title) }
                ?: playback?.movieId?.let { withContext(Dispatchers.IO, SeriesScreenEpisodes(playback, it, season)) }
                ?: emptyList()
        }.onSuccess { episodes = it }.onFailure { failure = it.message ?: "Could not load this season." }
    }

    vod.version
    val info = vod.info(series)
    val ink = if (isTelevision) Color.White else PhoneInk
    val subtle = if (isTelevision) Muted else PhoneMuted
    val accent = if (isTelevision) Mint else Color(0xFF3E6D25)
    val list = episodes.orEmpty()
    val row = SeriesEpisodeItemContent(
        list, isTelevision, activeSeason, m3uSeasons, onPlaySeriesEpisode, series, xtreamSeasons,
        xtream, playback, ink, subtle, accent, context,
    )
    DetailsPage(isTelevision) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DetailsTitle(series.title, isTelevision)
                // Missing parts are dropped. For example, year 2019, no genre and rating 8.0 give
                // "2019  ·  ★ 8.0", and with nothing present the line is omitted.
                listOfNotNull(info.year, info.genre, info.rating?.let { "\u2605 %.1f".format(it) }).takeIf { it.isNotEmpty() }
                    ?.let { Text(it.joinToString("  \u00b7  "), color = subtle, fontSize = 14.sp) }
                info.plot?.let { Text(it, color = ink, fontSize = 15.sp) }
                val found = seasons.orEmpty()
                LazyRow(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    val chip = SeriesSeasonItemContent(found, isTelevision, activeSeason)
                    val keyAt = SeriesKeyAt({ (it as SeriesSeason).id }, found)
                    // Season ids serve as lazy-list keys, so they must be unique within the row.
                    items(found.size, { keyAt(it)!! }, SeriesContentTypeAt(SeriesDefaultContentType, found)) { chip(this, it) }
                }
                val status = failure ?: when {
                    // A failure always wins. Loading shows until seasons arrive, and again while a
                    // chosen season's episodes are still null.
                    seasons == null || season != null && episodes == null -> "Loading\u2026"
                    found.isEmpty() -> "No seasons found for this series."
                    list.isEmpty() -> "No episodes in this season."
                    else -> null
                }
                status?.let { Text(it, color = subtle, fontSize = 14.sp) }
            }
        }
        val keyAt = SeriesKeyAt({ (it as SeriesEpisode).id }, list)
        // Episode ids are the row keys here, so each must be unique within the season.
        items(list.size, { keyAt(it)!! }, SeriesContentTypeAt(SeriesDefaultContentType, list)) { row(this, it) }
    }
}
