package com.fensavan.tv

/** One portal series episode: its id and title. */
data class SeriesEpisode(val id: String, val title: String)
