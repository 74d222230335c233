package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableState

// Plays an episode from the M3U seasons if present, otherwise via Xtream, otherwise via the Stalker portal.
internal class EpisodePlayAction(
    private val onPlayEpisode: (Channel) -> Unit,
    private val series: Channel,
    private val episode: SeriesEpisode,
    private val xtreamConfig: XtreamConfig?,
    private val playback: StalkerPlayback?,
    private val activeSeasonState: MutableState<SeriesSeason?>,
    private val m3uSeasonsState: MutableState<Map<String, List<Channel>>>,
    private val xtreamSeasonsState: MutableState<Map<String, XtreamSeason>>
) : () -> Unit {
    override fun invoke() {
        // With no active season nothing plays, not even an M3U episode.
        val season = activeSeasonState.value ?: return
        episodeChannel(series, episode, xtreamConfig, playback, season, m3uSeasonsState.value.isNotEmpty(), xtreamSeasonsState.value)
            ?.let(onPlayEpisode)
    }
}

/** The channel [EpisodePlayAction] plays for [episode] of [season], or null when none can play. */
internal fun episodeChannel(
    series: Channel,
    episode: SeriesEpisode,
    xtreamConfig: XtreamConfig?,
    playback: StalkerPlayback?,
    season: SeriesSeason,
    m3u: Boolean,
    xtreamSeasons: Map<String, XtreamSeason>,
): Channel? {
    // Any non-empty M3U map takes this path whatever the active season; episode.id is then the
    // stream URL itself.
    if (m3u) {
        return series.copy(title = "${series.title} · ${episode.title}", streamUrl = episode.id, xtreamSeriesId = null)
    }
    // Xtream needs both a matching episode in the active season and a config; lacking either,
    // it falls through to Stalker.
    xtreamSeasons[season.id]?.episodes?.find { it.id == episode.id }?.let { xep ->
        xtreamConfig?.let { xc ->
            return series.copy(title = "${series.title} · ${episode.title}", streamUrl = XtreamClient.episodeUrl(xc, xep), xtreamSeriesId = null)
        }
    }
    // Without a Stalker playback the click does nothing.
    playback ?: return null
    return series.copy(title = "${series.title} · ${episode.title}",
        stalkerPlayback = playback.copy(seasonId = season.id, episodeId = episode.id))
}

/** The saved position of [episode], read under the channel it plays as (0 when none). */
internal fun episodeResume(
    context: Context,
    series: Channel,
    xtreamSeasons: Map<String, XtreamSeason>,
    xtreamConfig: XtreamConfig?,
    season: SeriesSeason?,
    episode: SeriesEpisode,
): Long {
    season ?: return 0L
    val m3u = series.xtreamSeriesId?.startsWith("m3u:") == true
    return episodeChannel(series, episode, xtreamConfig, series.stalkerPlayback, season, m3u, xtreamSeasons)
        ?.let { ResumeStore.load(context, it) } ?: 0L
}
