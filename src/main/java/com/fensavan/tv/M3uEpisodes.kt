/*
 * Returns a series' stored episodes, or empty when its source or series id is null.
 */
package com.fensavan.tv

internal suspend fun CatalogController.m3uEpisodes(series: Channel): List<Channel> {
    val sourceId = series.sourceId ?: return emptyList()
    val seriesId = series.xtreamSeriesId ?: return emptyList()
    return database.episodes(sourceId, seriesId)
}
