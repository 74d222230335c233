/*
 * Models one catalog entry as plain data: a title, optional stream locators and descriptive
 * metadata. An unset category defaults to "Other" and an unset section to "Live TV"; key() joins
 * sourceId, one locator, section and title.
 */
package com.fensavan.tv

data class Channel(
    val title: String,
    val streamUrl: String? = null,
    val category: String = "Other",
    val logoUrl: String? = null,
    val tvgId: String? = null,
    val section: String = "Live TV",
    val description: String? = null,
    val year: String? = null,
    val sourceId: String? = null,
    val sourceName: String? = null,
    val stalkerPlayback: StalkerPlayback? = null,
    val xtreamSeriesId: String? = null,
    val portalChannelId: String? = null,
    val rating: Double? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val duration: String? = null
)
