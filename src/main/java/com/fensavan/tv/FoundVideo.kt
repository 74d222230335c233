package com.fensavan.tv

/**
 * Visible only within this file; picture may be null, other fields cannot.
 */
private class FoundVideo(
    val name: String,
    val url: String,
    val details: String,
    val picture: String?
)
