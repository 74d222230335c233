/*
 * Holds a user's favorite and recent saved channels, and derives the string key that identifies a
 * channel.
 */
package com.fensavan.tv

data class CatalogUserState(
    val favorites: Map<String, SavedChannel> = emptyMap(),
    val recent: Map<String, SavedChannel> = emptyMap()
)

fun Channel.key(): String {
    val stalker = stalkerPlayback?.let { "${it.command}|${it.movieId}|${it.seasonId}|${it.episodeId}" }
    /**
     * Stalker playback details take precedence; otherwise streamUrl, then xtreamSeriesId.
     */
    val locator = stalker ?: (streamUrl ?: xtreamSeriesId)
    /**
     * Null parts are dropped, so sourceId null, locator "u", section "Live TV", title "A" gives
     * "u|Live TV|A".
     */
    return listOfNotNull(sourceId, locator, section, title).joinToString("|")
}

/** The called form of [Channel.key], also usable as `::key`. */
@JvmName("keyOf")
fun key(channel: Channel): String = channel.key()
