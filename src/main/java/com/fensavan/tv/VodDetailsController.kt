/*
 * Fetches VOD details per channel key, stores them, and merges them with the channel's own fields
 * on read. request writes results back on Dispatchers.Main, and every stored write bumps version
 * so Compose readers call info again.
 */
package com.fensavan.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Session-only cache of VOD metadata.
 *
 * Details for Xtream sources are requested on demand and merged with what the
 * channel itself already carries.
 */
internal class VodDetailsController(
    private val scope: CoroutineScope,
    private val catalog: CatalogController,
) {
    private val details = HashMap<String, VodInfo>()
    private val pending = HashSet<String>()
    /**
     * Compose state that serves as the change signal, since the details map itself is not
     * observable.
     */
    var version by mutableIntStateOf(0)
        private set

    fun info(channel: Channel): VodInfo {
        val cached = details[channel.key()]
        // Cached plot, duration, cast and director win over the channel's values, while the
        // channel's poster, rating, year and genre win over cached ones; e.g. channel year 2001
        // with cached year 1999 yields 2001.
        return VodInfo(
            plot = cached?.plot ?: channel.description,
            poster = channel.logoUrl ?: cached?.poster,
            backdrop = cached?.backdrop,
            rating = channel.rating ?: cached?.rating,
            year = channel.year ?: cached?.year,
            genre = channel.genre ?: cached?.genre,
            duration = cached?.duration ?: channel.duration,
            cast = cached?.cast ?: channel.cast,
            director = cached?.director ?: channel.director,
        )
    }

    fun put(channel: Channel, info: VodInfo) {
        details[channel.key()] = info
        version++
    }

    fun request(channel: Channel) {
        val key = channel.key()
        // Skips keys already stored or in flight, so repeat calls start no duplicate fetch.
        if (details.containsKey(key) || key in pending) return
        val source = catalog.sources.firstOrNull { it.id == channel.sourceId }
        // A non-Xtream or unconfigured source returns here before the key is marked pending, so
        // nothing is cached for it.
        val config = channel.sourceId
            ?.takeIf { source?.type == "xtream" }
            ?.let(catalog::sourceConfig)
            ?.let(XtreamConfig::from)
            ?: return
        pending += key
        scope.launch(Dispatchers.IO) {
            val result = runCatching {
                when {
                    channel.xtreamSeriesId != null ->
                        XtreamClient.seriesDetails(config, channel.xtreamSeriesId).first
                    channel.section == "Movies" -> XtreamClient.movieId(channel)?.let {
                        XtreamClient.movieDetails(config, it)
                    }
                    else -> null
                } ?: VodInfo()
            }
            withContext(Dispatchers.Main) {
                // Cleared on success and failure alike.
                pending -= key
                result.onSuccess {
                    details[key] = it
                    version++
                }
            }
        }
    }
}
