@file:JvmName("CatalogUserStateKt")

package com.fensavan.tv

fun Channel.key(): String {
    val sid = sourceId
    val stalker = stalkerPlayback?.let { "${it.command}|${it.movieId}|${it.seasonId}|${it.episodeId}" }
    // Stalker fields take priority over streamUrl, which beats xtreamSeriesId.
    val u = stalker ?: (streamUrl ?: xtreamSeriesId)
    return listOfNotNull(sid, u, section, title).joinToString("|")
}
