/*
 * Converts Channel values to and from org.json objects, with a nested object for the Stalker
 * playback data and, inside that, another for the device identity. write and writePlayback put
 * every key, using JSONObject.NULL for absent optional values. read and readPlayback reverse this,
 * turning missing, blank or null values back into Kotlin null or a fixed default.
 */
package com.fensavan.tv

import org.json.JSONObject

/**
 * JSON serialisation for [Channel].
 */
object ChannelJson {

    /**
     * Optional fields are still written as keys holding JSON null, so the key set is fixed; read
     * relies on optNullable to turn those nulls back into Kotlin null.
     */
    fun write(channel: Channel): JSONObject = JSONObject()
        .put("title", channel.title)
        .put("streamUrl", channel.streamUrl ?: JSONObject.NULL)
        .put("category", channel.category)
        .put("logoUrl", channel.logoUrl ?: JSONObject.NULL)
        .put("tvgId", channel.tvgId ?: JSONObject.NULL)
        .put("section", channel.section)
        .put("description", channel.description ?: JSONObject.NULL)
        .put("year", channel.year ?: JSONObject.NULL)
        .put("sourceId", channel.sourceId ?: JSONObject.NULL)
        .put("sourceName", channel.sourceName ?: JSONObject.NULL)
        .put("stalkerPlayback", channel.stalkerPlayback?.let { writePlayback(it) } ?: JSONObject.NULL)
        .put("xtreamSeriesId", channel.xtreamSeriesId ?: JSONObject.NULL)
        .put("portalChannelId", channel.portalChannelId ?: JSONObject.NULL)
        .put("rating", channel.rating ?: JSONObject.NULL)
        .put("genre", channel.genre ?: JSONObject.NULL)
        .put("cast", channel.cast ?: JSONObject.NULL)
        .put("director", channel.director ?: JSONObject.NULL)
        .put("duration", channel.duration ?: JSONObject.NULL)

    fun read(item: JSONObject): Channel? {
        // A blank or missing title rejects the whole object, so the caller receives null instead
        // of a Channel.
        val title = item.optString("title").ifBlank { return null }
        // Blank category and section fall back to Other and Live TV. For rating, optDouble yields
        // NaN when the key is missing or not numeric, and only positive values are kept, so a
        // stored 0.0 reads back as null.
        return Channel(
            title = title,
            streamUrl = item.optNullable("streamUrl"),
            category = item.optString("category").ifBlank { "Other" },
            logoUrl = item.optNullable("logoUrl"),
            tvgId = item.optNullable("tvgId"),
            section = item.optString("section").ifBlank { "Live TV" },
            description = item.optNullable("description"),
            year = item.optNullable("year"),
            sourceId = item.optNullable("sourceId"),
            sourceName = item.optNullable("sourceName"),
            stalkerPlayback = item.optJSONObject("stalkerPlayback")?.let(::readPlayback),
            xtreamSeriesId = item.optNullable("xtreamSeriesId"),
            portalChannelId = item.optNullable("portalChannelId"),
            rating = item.optDouble("rating").takeIf { !it.isNaN() && it > 0.0 },
            genre = item.optNullable("genre"),
            cast = item.optNullable("cast"),
            director = item.optNullable("director"),
            duration = item.optNullable("duration")
        )
    }

    /**
     * optString renders a JSON null as the text null, so that text is dropped along with blank
     * values; a JSONObject.NULL from write therefore reads back as null.
     */
    private fun JSONObject.optNullable(name: String): String? =
        optString(name).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Only movieId is optional here; the identity fields are nested under deviceIdentity, matching
     * what readPlayback expects.
     */
    private fun writePlayback(playback: StalkerPlayback): JSONObject = JSONObject()
        .put("portalUrl", playback.portalUrl)
        .put("macAddress", playback.macAddress)
        .put("command", playback.command)
        .put("contentType", playback.contentType)
        .put("movieId", playback.movieId ?: JSONObject.NULL)
        .put("seasonId", playback.seasonId)
        .put("episodeId", playback.episodeId)
        .put("deviceIdentity", JSONObject()
            .put("serialNumber", playback.deviceIdentity.serialNumber)
            .put("deviceType", playback.deviceIdentity.deviceType)
            .put("deviceId", playback.deviceIdentity.deviceId)
            .put("deviceId2", playback.deviceIdentity.deviceId2)
            .put("signature", playback.deviceIdentity.signature)
        )

    private fun readPlayback(item: JSONObject): StalkerPlayback {
        // An absent deviceIdentity becomes an empty object so the per-field defaults below still
        // apply.
        val identityJson = item.optJSONObject("deviceIdentity") ?: JSONObject()
        // serialNumber and deviceType take their fallbacks only when the key is absent, while the
        // other identity fields become empty strings. Blank contentType, seasonId and episodeId
        // default to itv, 0 and 0.
        return StalkerPlayback(
            portalUrl = item.optString("portalUrl"),
            macAddress = item.optString("macAddress"),
            command = item.optString("command"),
            deviceIdentity = StalkerDeviceIdentity(
                serialNumber = identityJson.optString("serialNumber", "0000000000000"),
                deviceType = identityJson.optString("deviceType", "MAG254"),
                deviceId = identityJson.optString("deviceId"),
                deviceId2 = identityJson.optString("deviceId2"),
                signature = identityJson.optString("signature")
            ),
            contentType = item.optString("contentType").ifBlank { "itv" },
            movieId = item.optNullable("movieId"),
            seasonId = item.optString("seasonId").ifBlank { "0" },
            episodeId = item.optString("episodeId").ifBlank { "0" }
        )
    }
}
