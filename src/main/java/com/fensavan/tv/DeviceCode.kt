package com.fensavan.tv

/** What the sign-in screen needs to render a device link code. */
data class DeviceCode(
    /** The code sent back when polling the status. */
    val deviceCode: String,
    /** The user-readable code shown on screen. */
    val userCode: String,
    /** The verification page, rendered as a QR code. */
    val verificationUrl: String,
    /** The fallback address shown below the QR. */
    val linkUrl: String,
    /** Absolute expiry of the code, in epoch millis. */
    val expiresAtMillis: Long,
    /** The polling interval, in millis. */
    val intervalMillis: Long,
)
