/*
 * Optional VOD metadata fields, all nullable, so an empty instance means no details known.
 */
package com.fensavan.tv

data class VodInfo(
    val plot: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val rating: Double? = null,
    val year: String? = null,
    val genre: String? = null,
    val duration: String? = null,
    val cast: String? = null,
    val director: String? = null,
)
