@file:JvmName("CatalogControllerKt")

package com.fensavan.tv

/**
 * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
 */
const val CATALOG_REFRESH_INTERVAL_MILLIS = 24L * 60L * 60L * 1000L

const val RECENT_GROUP = "Recent"

const val FAVORITES_GROUP = "Favorites"

const val ALL_GROUPS = "All groups"
