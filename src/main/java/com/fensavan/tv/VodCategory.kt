package com.fensavan.tv

/** One portal VOD category: its id and title. */
data class VodCategory(val id: String, val title: String)
