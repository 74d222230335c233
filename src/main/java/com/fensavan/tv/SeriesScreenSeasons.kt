/*
 * Loads a series' season list from the Stalker portal, using a source config built from the
 * playback and its content type.
 */
package com.fensavan.tv

import kotlinx.coroutines.CoroutineScope

internal class SeriesScreenSeasons(
    private val playback: StalkerPlayback,
    private val movieId: String
) : suspend (CoroutineScope) -> List<SeriesSeason> {
    override suspend fun invoke(scope: CoroutineScope): List<SeriesSeason> =
        StalkerPortalClient.seriesSeasons(StalkerSourceConfig.from(playback), movieId, playback.contentType)
}
