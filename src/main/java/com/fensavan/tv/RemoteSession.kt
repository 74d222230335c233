package com.fensavan.tv

internal data class RemoteSession(
    val baseUrl: String,
    val accessToken: String,
    val email: String,
    val telemetryConsent: Boolean,
    val refreshToken: String? = null,
)
