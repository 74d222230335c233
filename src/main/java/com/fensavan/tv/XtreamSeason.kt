package com.fensavan.tv

/**
 * Immutable value pairing a season number, kept as a string, and a title with its episodes.
 */
data class XtreamSeason(val number: String, val title: String, val episodes: List<XtreamEpisode>)
