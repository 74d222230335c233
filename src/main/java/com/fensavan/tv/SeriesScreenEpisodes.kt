/*
 * Loads one season's episodes from the Stalker portal, building the source config from the stored
 * playback details and passing along its content type.
 */
package com.fensavan.tv

import kotlinx.coroutines.CoroutineScope

internal class SeriesScreenEpisodes(
    private val playback: StalkerPlayback,
    private val movieId: String,
    private val season: SeriesSeason
) : suspend (CoroutineScope) -> List<SeriesEpisode> {
    override suspend fun invoke(scope: CoroutineScope): List<SeriesEpisode> =
        StalkerPortalClient.seasonEpisodes(StalkerSourceConfig.from(playback), movieId, season.id, playback.contentType)
}
