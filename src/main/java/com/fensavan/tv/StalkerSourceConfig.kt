/*
 * Holds a portal's address, MAC and device identity, taken from JSON or from a StalkerPlayback.
 * Each StalkerPlayback it builds for a command carries these values.
 */
package com.fensavan.tv

import org.json.JSONObject

data class StalkerSourceConfig(
    val portalUrl: String,
    val macAddress: String,
    val identity: StalkerDeviceIdentity
) {
    /**
     * Copies this config's portal, MAC and identity into a new StalkerPlayback; the defaults here
     * match StalkerPlayback's own.
     */
    fun playback(
        command: String,
        contentType: String = "itv",
        movieId: String? = null,
        seasonId: String = "0",
        episodeId: String = "0"
    ) = StalkerPlayback(
        portalUrl = portalUrl,
        macAddress = macAddress,
        command = command,
        deviceIdentity = identity,
        contentType = contentType,
        movieId = movieId,
        seasonId = seasonId,
        episodeId = episodeId
    )

    companion object {
        // Missing keys give empty strings, except serialNumber and deviceType, which fall back to
        // fixed defaults.
        fun from(config: JSONObject): StalkerSourceConfig = StalkerSourceConfig(
            portalUrl = config.optString("portalUrl"),
            macAddress = config.optString("macAddress"),
            identity = StalkerDeviceIdentity(
                serialNumber = config.optString("serialNumber", "0000000000000"),
                deviceType = config.optString("deviceType", "MAG254"),
                deviceId = config.optString("deviceId"),
                deviceId2 = config.optString("deviceId2"),
                signature = config.optString("signature")
            )
        )

        // Keeps only what identifies the source and drops the content fields.
        fun from(playback: StalkerPlayback) = StalkerSourceConfig(
            portalUrl = playback.portalUrl,
            macAddress = playback.macAddress,
            identity = playback.deviceIdentity
        )
    }
}
