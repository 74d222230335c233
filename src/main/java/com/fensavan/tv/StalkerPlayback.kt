/*
 * Holds what a Stalker portal request needs to start playback; the defaults select itv with a zero
 * season and episode.
 */
package com.fensavan.tv

data class StalkerPlayback(
    val portalUrl: String,
    val macAddress: String,
    val command: String,
    val deviceIdentity: StalkerDeviceIdentity = StalkerDeviceIdentity(),
    val contentType: String = "itv",
    val movieId: String? = null,
    val seasonId: String = "0",
    val episodeId: String = "0"
)
