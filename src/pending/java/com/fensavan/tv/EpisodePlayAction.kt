package com.fensavan.tv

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
        // Any non-empty M3U map takes this path whatever the active season; episode.id is then the
        // stream URL itself.
        if (m3uSeasonsState.value.isNotEmpty()) {
            onPlayEpisode(series.copy(title = "${series.title} · ${episode.title}", url = episode.id, seriesId = null))
            return
        }
        // Xtream needs both a matching episode in the active season and a config; lacking either,
        // it falls through to Stalker.
        xtreamSeasonsState.value[season.id]?.episodes?.find { it.id == episode.id }?.let { xep ->
            xtreamConfig?.let { xc ->
                onPlayEpisode(series.copy(title = "${series.title} · ${episode.title}", url = XtreamClient.episodeUrl(xc, xep), seriesId = null))
                return
            }
        }
        // Without a Stalker playback the click does nothing.
        playback ?: return
        onPlayEpisode(series.copy(title = "${series.title} · ${episode.title}",
            stalkerPlayback = playback.copy(seasonId = season.id, episodeId = episode.id)))
    }
}
