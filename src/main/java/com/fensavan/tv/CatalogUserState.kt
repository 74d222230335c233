package com.fensavan.tv

/**
 * Both maps default to empty, so a new state holds nothing.
 */
data class CatalogUserState(
    val favorites: Map<String, SavedChannel> = emptyMap(),
    val recent: Map<String, SavedChannel> = emptyMap()
)
