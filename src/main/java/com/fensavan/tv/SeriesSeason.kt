package com.fensavan.tv

/** One portal series season: its id and title. */
data class SeriesSeason(val id: String, val title: String)
