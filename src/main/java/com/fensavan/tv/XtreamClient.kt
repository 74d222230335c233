/*
 * Wraps an Xtream-style player_api.php server: every public lookup sends one blocking HTTP GET
 * through fetch, with the username and password in the query, and maps the JSON it gets back into
 * account, category, channel, series, episode and programme models. request parses the reply as an
 * object and requestArray as an array. Entries with no id or title are dropped, and the literal
 * text "null" counts as empty. Playback URLs carry the credentials as path segments, and movieId
 * and liveStreamId read the numeric id back out of those URLs. The object holds no mutable state,
 * only two fixed regexes.
 */
package com.fensavan.tv

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Small Xtream client for live, VOD and series metadata. */
object XtreamClient {

    /**
     * Sends the request with no action, which returns the login details. A missing auth field
     * counts as authenticated, and exp_date is converted from seconds to milliseconds.
     */
    fun account(config: XtreamConfig): XtreamAccount {
        val user = request(config, null).optJSONObject("user_info")
            ?: error("The server did not return account details.")
        val authenticated = user.optString("auth", "1").let { it == "1" || it.equals("true", true) }
        val status = user.optString("status")
        if (!authenticated || status.equals("Expired", true))
            // For example, status "Expired" gives "This Xtream account is expired.", and a blank
            // status with auth "0" gives "not active".
            error("This Xtream account is ${status.ifBlank { "not active" }.lowercase()}.")
        // The format is "ts" unless the list is non-empty and lacks "ts". Then the first entry
        // wins, so ["m3u8"] gives "m3u8", while ["m3u8","ts"] and [] both give "ts".
        val formats = user.optJSONArray("allowed_output_formats")
            ?.let { array -> (0 until array.length()).map { array.optString(it) } }
            .orEmpty()
        return XtreamAccount(
            expiresAt = user.optString("exp_date").toLongOrNull()?.times(1_000),
            maxConnections = user.optString("max_connections").toIntOrNull(),
            format = formats.takeIf { it.isNotEmpty() && "ts" !in it }?.first() ?: "ts",
        )
    }

    /**
     * Any section other than "Movies" or "Series" falls back to live categories.
     */
    fun categories(config: XtreamConfig, section: String): List<XtreamCategory> {
        val action = when (section) {
            "Movies" -> "get_vod_categories"
            "Series" -> "get_series_categories"
            else -> "get_live_categories"
        }
        return requestArray(config, action).objects().mapNotNull { item ->
            val id = item.optString("category_id").ifBlank { return@mapNotNull null }
            // A blank category name is shown as "Other" rather than dropped.
            XtreamCategory(id, item.optString("category_name").trim().ifBlank { "Other" })
        }
    }

    /**
     * Playback URLs are built with the caller's format, and each has the shape that liveStreamId
     * parses.
     */
    fun liveChannels(
        config: XtreamConfig,
        category: XtreamCategory,
        format: String,
    ): List<Channel> =
        requestArray(config, "get_live_streams", "category_id" to category.id).objects().mapNotNull { item ->
            val id = item.optString("stream_id").ifBlank { return@mapNotNull null }
            val title = item.optString("name").trim().ifBlank { return@mapNotNull null }
            Channel(
                title = title,
                streamUrl = streamUrl(config, "live", id, format),
                category = category.name,
                logoUrl = item.optString("stream_icon").takeIf { it.startsWith("http") },
                tvgId = item.optString("epg_channel_id").takeIf { it.isNotBlank() && it != "null" },
            )
        }

    /**
     * The id and container_extension, defaulting to mp4, form the URL tail that movieStreamId
     * later matches.
     */
    fun movies(config: XtreamConfig, category: XtreamCategory): List<Channel> =
        requestArray(config, "get_vod_streams", "category_id" to category.id).objects().mapNotNull { item ->
            val id = item.optString("stream_id").ifBlank { return@mapNotNull null }
            val title = item.optString("name").trim().ifBlank { return@mapNotNull null }
            val extension = item.optString("container_extension").ifBlank { "mp4" }
            Channel(
                title = title,
                streamUrl = streamUrl(config, "movie", id, extension),
                category = category.name,
                logoUrl = item.optString("stream_icon").takeIf { it.startsWith("http") },
                section = "Movies",
                rating = ratingOf(item),
            )
        }

    /**
     * Series entries get no stream URL. xtreamSeriesId keeps the id so that seriesDetails or
     * seasons can fetch the episodes.
     */
    fun series(config: XtreamConfig, category: XtreamCategory): List<Channel> =
        requestArray(config, "get_series", "category_id" to category.id).objects().mapNotNull { item ->
            val id = item.optString("series_id").ifBlank { return@mapNotNull null }
            val title = item.optString("name").trim().ifBlank { return@mapNotNull null }
            Channel(
                title = title,
                category = category.name,
                logoUrl = item.optString("cover").takeIf { it.startsWith("http") },
                section = "Series",
                description = item.optString("plot").takeIf { it.isNotBlank() && it != "null" },
                year = item.optString("releaseDate").take(4).takeIf { it.length == 4 },
                xtreamSeriesId = id,
                rating = ratingOf(item),
                genre = item.optString("genre").trim().takeIf { it.isNotEmpty() && it != "null" },
            )
        }

    /**
     * One get_series_info call serves both the info block and the season list.
     */
    fun seriesDetails(config: XtreamConfig, seriesId: String): Pair<VodInfo, List<XtreamSeason>> {
        val root = request(config, "get_series_info", "series_id" to seriesId)
        return vodInfo(root.optJSONObject("info")) to seasons(root)
    }

    /** Extracts the stream id from a movie stream url. */
    fun movieId(channel: Channel): String? =
        channel.streamUrl?.let { movieStreamId.find(it)?.groupValues?.get(1) }

    fun movieDetails(config: XtreamConfig, vodId: String): VodInfo =
        vodInfo(request(config, "get_vod_info", "vod_id" to vodId).optJSONObject("info"))

    /**
     * With no info object, the result is an empty VodInfo and nothing is read.
     */
    private fun vodInfo(info: JSONObject?): VodInfo {
        if (info == null) return VodInfo()
        // Takes the first usable value among the given keys.
        fun text(vararg keys: String): String? = keys.firstNotNullOfOrNull {
            // Values starting with "[" are skipped, so a field that holds an array is never taken
            // as text.
            info.optString(it).trim().takeIf { v -> v.isNotEmpty() && v != "null" && !v.startsWith("[") }
        }
        // backdrop_path may arrive as an array, so the first element is tried before the plain
        // string form.
        val backdrop = info.optJSONArray("backdrop_path")?.optString(0)
            ?: text("backdrop_path")
        // year keeps four leading digits, so "2014-08-01" gives "2014" and "N/A" gives null. A
        // duration of "00:00:00" counts as missing.
        return VodInfo(
            plot = text("plot", "description"),
            poster = text("movie_image", "cover_big", "cover")?.takeIf { it.startsWith("http") },
            backdrop = backdrop?.takeIf { it.startsWith("http") },
            rating = ratingOf(info),
            year = text("releasedate", "releaseDate", "release_date", "year")
                ?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) },
            genre = text("genre"),
            duration = text("duration")?.takeIf { it != "00:00:00" },
            cast = text("cast", "actors"),
            director = text("director"),
        )
    }

    // "9.4" on the usual 0-10 scale, "4.5" on a 0-5 one.
    private fun ratingOf(item: JSONObject): Double? =
        item.optString("rating").toDoubleOrNull()?.takeIf { it > 0.0 && it <= 10.0 }
            ?: item.optString("rating_5based").toDoubleOrNull()?.takeIf { it > 0.0 && it <= 5.0 }?.times(2)

    /**
     * Makes its own get_series_info request and skips the info block.
     */
    fun seasons(config: XtreamConfig, seriesId: String): List<XtreamSeason> = seasons(request(config, "get_series_info", "series_id" to seriesId))

    private fun seasons(root: JSONObject): List<XtreamSeason> {
        // Season names come from the separate seasons array, keyed by season_number.
        val episodes = root.optJSONObject("episodes") ?: return emptyList()
        val names = mutableMapOf<String, String>()
        root.optJSONArray("seasons").objects().forEach {
            names[it.optString("season_number")] = it.optString("name")
        }
        // Numeric keys sort first in numeric order and other keys come last, so "10", "2" and
        // "extra" become "2", "10", "extra".
        return episodes.keys().asSequence().toList().sortedWith(compareBy({ it.toIntOrNull() ?: Int.MAX_VALUE }, { it }))
            .mapNotNull { season ->
                val parsed = episodes.optJSONArray(season).objects().mapNotNull { episode ->
                    val id = episode.optString("id").ifBlank { return@mapNotNull null }
                    // The episode number is used only in the fallback title, for example "Episode
                    // 3", or the episode id when it is absent.
                    val number = episode.optString("episode_num").takeIf { it.isNotBlank() }
                    XtreamEpisode(
                        id = id,
                        title = episode.optString("title").ifBlank { "Episode ${number ?: id}" },
                        extension = episode.optString("container_extension").ifBlank { "mp4" },
                    )
                }
                // A season with no usable episodes is dropped, and an unnamed one becomes "Season
                // 2" for key "2".
                season.takeIf { parsed.isNotEmpty() }?.let {
                    XtreamSeason(
                        number = season,
                        title = names[season]?.takeIf { it.isNotBlank() && it != "null" } ?: "Season $season",
                        episodes = parsed,
                    )
                }
            }
    }

    /**
     * Returns null unless the URL ends in /live/<user>/<pass>/<digits>, with an optional
     * extension.
     */
    fun liveStreamId(channel: Channel): String? =
        channel.streamUrl?.let { liveStreamId.find(it)?.groupValues?.get(1) }

    /**
     * Both EPG calls send their replies through listings.
     */
    fun shortEpg(config: XtreamConfig, streamId: String, limit: Int): List<Programme> =
        listings(request(config, "get_short_epg", "stream_id" to streamId, "limit" to limit.toString()))

    fun fullEpg(config: XtreamConfig, streamId: String): List<Programme> =
        listings(request(config, "get_simple_data_table", "stream_id" to streamId))

    /**
     * Timestamps arrive in seconds and are scaled to milliseconds.
     */
    private fun listings(root: JSONObject): List<Programme> = root.optJSONArray("epg_listings").objects().mapNotNull { item ->
        val start = item.optString("start_timestamp").toLongOrNull()?.times(1_000) ?: return@mapNotNull null
        val stop = item.optString("stop_timestamp").toLongOrNull()?.times(1_000) ?: return@mapNotNull null
        // Entries of zero or negative length are dropped.
        if (stop <= start) return@mapNotNull null
        // The title is decoded first, and an entry whose title ends up blank is skipped.
        Programme(start, stop, decodeText(item.optString("title")).ifBlank { return@mapNotNull null }, description = decodeText(item.optString("description")).takeIf { it.isNotBlank() })
    }.distinctBy { it.start }.sortedBy { it.start }

    /** EPG fields may arrive base64 encoded; falls back to the raw text when decoding fails. */
    private fun decodeText(value: String): String {
        // Blank input and the literal "null" both become the empty string.
        if (value.isBlank() || value == "null") return ""
        runCatching {
            // Base64.decode throws on malformed input. runCatching swallows that, and the raw text
            // is returned.
            val decoded = String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
            // Plain text can still decode as valid base64 into garbage. A replacement character or
            // a control character other than newline or tab rejects the decoded result.
            if (decoded.isNotBlank() && decoded.none { it == '\uFFFD' || (it.code < 32 && it != '\n' && it != '\r' && it != '\t') })
                return decoded.trim()
        }
        return value.trim()
    }

    /**
     * The credentials are form-encoded here because they go in the query string, not in path
     * segments.
     */
    fun guideUrl(config: XtreamConfig): String =
        "${config.serverUrl}/xmltv.php?username=${URLEncoder.encode(config.username, "UTF-8")}&password=${URLEncoder.encode(config.password, "UTF-8")}"

    fun episodeUrl(config: XtreamConfig, episode: XtreamEpisode): String =
        streamUrl(config, "series", episode.id, episode.extension)

    private fun streamUrl(config: XtreamConfig, type: String, id: String, extension: String): String {
        // URLEncoder turns spaces into "+", which a path would keep as is, so "+" is replaced with
        // "%20". For example, "john doe" becomes "john%20doe". The id and extension are not
        // encoded.
        fun segment(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        return "${config.serverUrl}/$type/${segment(config.username)}/${segment(config.password)}/$id.$extension"
    }

    /**
     * Any reply that is not a JSON array, such as an error object, becomes an empty list instead
     * of an exception.
     */
    private fun requestArray(config: XtreamConfig, action: String, vararg parameters: Pair<String, String>) =
        fetch(config, action, *parameters).let { if (it.trimStart().startsWith("[")) JSONArray(it) else JSONArray() }

    /**
     * A blank body parses as an empty object. Malformed JSON still throws JSONException.
     */
    private fun request(
        config: XtreamConfig,
        action: String?,
        vararg parameters: Pair<String, String>,
    ): JSONObject = JSONObject(fetch(config, action, *parameters).ifBlank { "{}" })

    private fun fetch(config: XtreamConfig, action: String?, vararg parameters: Pair<String, String>): String {
        // Only values are URL-encoded. Keys are written as they are.
        val query = buildList {
            add("username" to config.username)
            add("password" to config.password)
            action?.let { add("action" to it) }
            addAll(parameters)
        }.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        // The call blocks, so it has to run off Android's main thread.
        val connection = (URL("${config.serverUrl}/player_api.php?$query").openConnection() as HttpURLConnection)
        connection.connectTimeout = 15_000
        connection.readTimeout = 120_000
        connection.setRequestProperty("Accept", "application/json")
        try {
            // Reading responseCode opens the connection and waits for the status.
            val code = connection.responseCode
            // 401 and 403 get a credentials message, and every other status outside 2xx gets a
            // generic one.
            if (code == 401 || code == 403) error("The Xtream server rejected the username or password.")
            if (code !in 200..299) error("The Xtream server returned HTTP $code.")
            // Reads the whole body into memory as UTF-8. The finally block disconnects even after
            // an error.
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally { connection.disconnect() }
    }

    /**
     * A null array yields an empty list, and elements that are not objects are filtered out.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else List(length()) { optJSONObject(it) }.filterNotNull()

    /**
     * The captured group is the numeric id just before an optional extension at the end of the
     * URL.
     */
    private val movieStreamId = Regex("""/movie/[^/]+/[^/]+/(\d+)(?:\.[A-Za-z0-9]+)?$""")
    private val liveStreamId = Regex("""/live/[^/]+/[^/]+/(\d+)(?:\.[A-Za-z0-9]+)?$""")
}
