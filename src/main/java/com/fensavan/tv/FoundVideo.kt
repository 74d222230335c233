package com.fensavan.tv

/**
 * The picture may be null, other fields cannot.
 */
internal class FoundVideo(
    val name: String,
    val url: String,
    val details: String,
    val picture: String?
)
