/*
 * Carries one signed-in backend session, and refreshToken stays null when the server returned
 * none.
 */
package com.fensavan.tv

data class RemoteSession(
    val baseUrl: String,
    val accessToken: String,
    val email: String,
    val telemetryConsent: Boolean,
    val refreshToken: String? = null,
)
