package com.fensavan.tv

/** Feature flags; every flag defaults to enabled. */
data class AppFeatures(
    val qrLogin: Boolean = true,
    val pictureInPicture: Boolean = true,
    val playlistQr: Boolean = true,
)
