/*
 * Holds one playlist link's id, full and short URLs, code and expiry time.
 */
package com.fensavan.tv

data class PlaylistLink(
    val id: String,
    val url: String,
    val shortUrl: String,
    val code: String,
    val expiresAtMillis: Long,
)
