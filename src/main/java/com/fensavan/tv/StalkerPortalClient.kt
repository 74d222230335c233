/*
 * Talks to Stalker/MAC-style IPTV portals through their load.php API. It keeps one session token
 * per portal URL and MAC pair, and most requests run through call(), which replays a request once
 * when the portal reports the token as expired. Live channels are read from one streamed bulk
 * list, parsed field by field and handed out in batches; if that fails before any channel arrives,
 * they are paged instead. VOD lists, series seasons, episodes and the short EPG are read with
 * whole-body request() calls. Playback URLs come from create_link, chosen by content type, with
 * fallbacks to links carried in the listings.
 */
package com.fensavan.tv

import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Client for Stalker/MAC portals. */
object StalkerPortalClient {
    /**
     * Channels held before onBatch fires; for example, 1,234 channels arrive as batches of 500,
     * 500 and 234.
     */
    private const val LIVE_BATCH_SIZE = 500
    /**
     * Upper bound on the pages listAll fetches, so a portal whose total_items is never reached
     * cannot page forever; anything past page 80 is not read.
     */
    private const val MAX_LIST_PAGES = 80

    /**
     * The token is read and replaced only while synchronized on this Session; null means no
     * handshake has succeeded yet.
     */
    private class Session(val portal: Portal) { var token: String? = null }
    /**
     * Keyed by "portalUrl|macAddress"; a plain HashMap, so every access locks on the map itself.
     */
    private val sessions = HashMap<String, Session>()
    // The base URL after redirect/path discovery, per portal — image URLs are built
    // against the base the portal actually answers on, not the one the user entered.
    private val resolvedBases = ConcurrentHashMap<String, String>()
    // Whether each portal lists series categories, probed once per portal.
    private val seriesSections = ConcurrentHashMap<String, Boolean>()

    /**
     * Runs block with the cached Portal and a valid token, opening the session on first use. Only
     * a PortalResponseException flagged authorizationExpired triggers one new session and one
     * replay, so block may run twice. Any other exception propagates unchanged.
     */
    private fun <T> call(config: StalkerSourceConfig, block: (Portal, String) -> T): T {
        val key = config.portalUrl + "|" + config.macAddress
        // Lookup and insertion are separate locked steps. A Portal is built outside the lock
        // because its constructor may follow redirects over the network. If two threads race,
        // getOrPut keeps whichever Session was stored first and drops the other.
        val session = synchronized(sessions) { sessions[key] }
            ?: Session(Portal(config.portalUrl, config.macAddress)).let { created ->
                synchronized(sessions) { sessions.getOrPut(key) { created } }
            }
        // Refreshed on every call, so imageUrl, currentImageUrl and imageHeaders use the base the
        // portal actually answered on once any request has run.
        resolvedBases[key] = session.portal.baseUrl
        // The handshake runs under the session lock, so concurrent callers for one portal share a
        // single token. If openSession throws, the token stays null and the next call tries again.
        val token = synchronized(session) { session.token ?: openSession(session.portal, config.identity).also { session.token = it } }
        return try {
            block(session.portal, token)
        } catch (error: PortalResponseException) {
            if (!error.authorizationExpired) throw error
            // A 401-style result — portals disguise an expired token as a 200 with an
            // "authorization failed" body — is a stale token, not broken playback.
            // Open a fresh session and replay once; the retry's rejection is real.
            Log.w("FensavanPortal", "token rejected; opening a new session")
            val fresh = synchronized(session) {
                // Compares against the token the failed block used. If another thread has already
                // replaced it, that newer token is reused instead of opening yet another session.
                if (session.token == token) session.token = openSession(session.portal, config.identity)
                checkNotNull(session.token)
            }
            try {
                // A second rejection is logged and rethrown; there is no third attempt.
                block(session.portal, fresh)
            } catch (retry: PortalResponseException) {
                Log.w("FensavanPortal", "rejected again after a new session: ${retry.message}")
                throw retry
            }
        }
    }

    /**
     * Returns the number of channels emitted. onBatch runs on the calling thread, and each list it
     * receives is a copy.
     */
    fun streamLiveChannels(config: StalkerSourceConfig, onBatch: (List<Channel>) -> Unit): Int {
        // The genre map (id to title) is fetched first so every channel can be given a category. A
        // failure here aborts the whole load before any channel is read.
        val genres = call(config) { portal, token ->
            parseCategoryMap(portal.request(mapOf("type" to "", "action" to "get_genres"), token))
        }
        var loaded = 0
        val pending = ArrayList<Channel>(LIVE_BATCH_SIZE)
        // Both the bulk reader and the paged fallback push channels through this one function, so
        // counting and batching are shared between them.
        fun emit(channel: Channel) {
            pending += channel
            loaded++
            if (pending.size >= LIVE_BATCH_SIZE) {
                // Copied because pending is cleared and refilled right after.
                onBatch(pending.toList())
                pending.clear()
            }
        }
        // If the bulk stream fails before any channel arrived, the paged list is read instead;
        // a failure after channels arrived is rethrown.
        try {
            call(config) { portal, token ->
                portal.stream(mapOf("type" to "", "action" to "get_all_channels"), token) { reader ->
                    readLiveRoot(reader, config, genres, ::emit)
                }
            }
        } catch (error: Exception) {
            // Once any channel has been counted, falling back to the paged list would emit it
            // again, so the error propagates instead.
            if (loaded > 0) throw error
            // The paged read gets fresh call() requests, so a token problem in the bulk stream is
            // handled by call() again here.
            streamLivePaged(config, genres, ::emit)
        }
        // Flushes the remainder that never filled a whole batch.
        if (pending.isNotEmpty()) onBatch(pending.toList())
        // Also reached when both the bulk stream and the paged read succeed but yield no usable
        // entries.
        if (loaded == 0) error("The portal connected, but returned no live channels.")
        return loaded
    }

    /** Pages through the ordered live list, used when the bulk endpoint yields nothing. */
    private fun streamLivePaged(
        config: StalkerSourceConfig,
        genres: Map<String, String>,
        emit: (Channel) -> Unit
    ) {
        // Counts raw array entries, including ones skipped for lacking a name or cmd, so it can be
        // compared with the portal's total_items.
        var loaded = 0
        // Hard cap of 2,000 pages for portals that never return an empty page or a reachable
        // total.
        for (page in 1..2_000) {
            val params = mapOf("type" to "", "action" to "get_ordered_list", "genre" to "*", "" to page.toString())
            // A response that is not an object ends paging quietly; exceptions from call() still
            // propagate.
            val response = call(config) { portal, token -> portal.request(params, token) } as? JSONObject ?: return
            val data = response.optJSONArray("data") ?: return
            if (data.length() == 0) return
            for (i in 0 until data.length()) {
                val item = data.optJSONObject(i) ?: continue
                val name = item.optString("name").trim()
                val cmd = item.optString("cmd").trim()
                // Entries with no name or no cmd cannot be played or listed, so they are dropped.
                if (name.isEmpty() || cmd.isEmpty()) continue
                emit(
                    Channel(
                        title = name,
                        category = genres[item.optString("tv_genre_id")] ?: "Other",
                        logoUrl = imageUrl(config, item.optString("logo"), logo = true),
                        portalChannelId = item.optString("").takeIf { it.isNotBlank() },
                        stalkerPlayback = config.playback(cmd),
                        tvgId = item.optString("").takeIf { it.isNotBlank() }
                    )
                )
            }
            loaded += data.length()
            // Stops once entries seen reach total_items. For example, a total of 1,200 with
            // 500-entry pages stops after page 3 (loaded 1,200). A missing total gives -1, which
            // is never in range, so paging then runs until an empty page or the cap.
            if (response.optInt("total_items", -1) in 0..loaded) return
        }
    }

    /** Reads the live list as it streams, keeping only the fields a channel needs. */
    private fun readLiveRoot(
        reader: JsonReader,
        config: StalkerSourceConfig,
        genres: Map<String, String>,
        emit: (Channel) -> Unit
    ) {
        // Reads only one top-level member and skips all others. That member may be the channel
        // array itself, or an object whose "data" member holds the array.
        reader.beginObject()
        while (reader.hasNext()) {
            if (reader.nextName() != "") { reader.skipValue(); continue }
            when (reader.peek()) {
                JsonToken.BEGIN_ARRAY -> readLiveArray(reader, config, genres, emit)
                JsonToken.BEGIN_OBJECT -> {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        if (reader.nextName() == "data" && reader.peek() == JsonToken.BEGIN_ARRAY) {
                            readLiveArray(reader, config, genres, emit)
                        } else {
                            reader.skipValue()
                        }
                    }
                    reader.endObject()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
    }

    private fun readLiveArray(
        reader: JsonReader,
        config: StalkerSourceConfig,
        genres: Map<String, String>,
        emit: (Channel) -> Unit
    ) {
        reader.beginArray()
        while (reader.hasNext()) {
            // Non-object array entries are skipped whole, so the reader stays aligned on the next
            // element.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
            reader.beginObject()
            var name: String? = null
            var cmd: String? = null
            var genreId: String? = null
            var logo: String? = null
            var epgId: String? = null
            var channelId: String? = null
            // Fields may arrive in any order. Each one is consumed exactly once, either read or
            // skipped, which keeps the stream position correct.
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "name" -> name = reader.optionalString()
                    "cmd" -> cmd = reader.optionalString()
                    "tv_genre_id" -> genreId = reader.optionalString()
                    "logo" -> logo = reader.optionalString()
                    "xmltv_id" -> epgId = reader.optionalString()
                    "id" -> channelId = reader.optionalString()
                    else -> reader.skipValue() // every other field is skipped unread
                }
            }
            reader.endObject()
            // The check runs only after endObject, so a dropped entry still leaves the reader
            // positioned on the next array element.
            if (name.isNullOrBlank() || cmd.isNullOrBlank()) continue
            emit(
                Channel(
                    title = name.trim(),
                    category = genres[genreId] ?: "Other",
                    logoUrl = imageUrl(config, logo, logo = true),
                    portalChannelId = channelId?.takeIf { it.isNotBlank() },
                    stalkerPlayback = config.playback(cmd.trim()),
                    tvgId = epgId?.takeIf { it.isNotBlank() }
                )
            )
        }
        reader.endArray()
    }

    // Portals are inconsistent about types: some send "id": 42, others "id": "42". A null
    // must not become the literal string "null".
    private fun JsonReader.optionalString(): String? = when (peek()) {
        JsonToken.NULL -> { nextNull(); null }
        JsonToken.STRING, JsonToken.NUMBER -> nextString()
        // Booleans become "true" or "false"; arrays and objects are skipped and read as null.
        JsonToken.BOOLEAN -> nextBoolean().toString()
        else -> { skipValue(); null }
    }

    /**
     * Picks the list type for a section: the Series section uses "series" only when the
     * portal lists series categories, which is probed once per portal.
     */
    fun contentTypeFor(config: StalkerSourceConfig, section: String): String {
        // Every section other than "Series" uses the default list type without any probing.
        if (section != "Series") return ""
        val key = config.portalUrl + "|" + config.macAddress
        val known = seriesSections[key]
        if (known != null) return if (known) "series" else ""
        // A failed probe returns the default type without caching, so the next call probes again;
        // only a probe that gets an answer is cached.
        val categories = runCatching {
            call(config) { portal, token ->
                portal.request(mapOf("type" to "series", "action" to "get_categories"), token)
            }
        }.getOrNull() ?: return ""
        // Counts categories after parseCategoryMap drops "*" and "All", so a portal listing only
        // those entries counts as having no series categories.
        val has = parseCategoryMap(categories).isNotEmpty()
        seriesSections[key] = has
        return if (has) "series" else ""
    }

    /**
     * Categories come back sorted by title, ignoring case.
     */
    fun vodCategories(config: StalkerSourceConfig, section: String = "Movies"): List<VodCategory> {
        val type = contentTypeFor(config, section)
        return call(config) { portal, token ->
            val response = portal.request(mapOf("type" to type, "action" to "get_categories"), token)
            parseCategoryMap(response).map { VodCategory(it.key, it.value) }.sortedBy { it.title.lowercase() }
        }
    }

    /**
     * Fetches one page of a VOD or series category, optionally filtered by a trimmed search
     * string. It returns the items along with the portal's total and page size.
     */
    fun vodPage(
        config: StalkerSourceConfig,
        categoryId: String,
        page: Int,
        search: String,
        categoryNames: Map<String, String>,
        section: String = "Movies"
    ): VodPage {
        val type = contentTypeFor(config, section)
        val params = buildMap {
            put("type", type); put("action", "get_ordered_list"); put("category", categoryId); put("", page.toString())
            if (search.isNotBlank()) put("search", search.trim())
        }
        // A response that is not an object yields an empty page with total 0 and page size 14.
        val response = call(config) { portal, token -> portal.request(params, token) } as? JSONObject ?: return VodPage(emptyList(), 0, 14)
        val data = response.optJSONArray("data") ?: JSONArray()
        val items = (0 until data.length()).mapNotNull { index ->
            val item = data.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("").trim()
            val name = item.optString("name").trim()
            val cmd = item.optString("cmd").trim()
            // Items without an id or a name are dropped; cmd may be empty and is passed through to
            // playback as is.
            if (id.isEmpty() || name.isEmpty()) return@mapNotNull null
            // An item counts as a movie only when the list type is not "series" and is_series is
            // neither the string "1" nor true.
            val movie = type != "series" && item.optString("is_series") != "1" && item.optBoolean("is_series") != true
            Channel(
                title = name,
                category = categoryNames[item.optString("category_id")] ?: categoryNames[categoryId] ?: "Other",
                section = if (movie) "Movies" else "Series",
                logoUrl = imageUrl(config, item.optString("screenshot_uri"), logo = false)
                    ?: imageUrl(config, item.optString(""), logo = false),
                description = item.optString("description").takeIf { it.isNotBlank() },
                year = item.optString("year").takeIf { it.isNotBlank() },
                rating = listOf("rating_imdb", "rating_kinopoisk").firstNotNullOfOrNull { key ->
                    item.optString(key).toDoubleOrNull()?.takeIf { it > 0.0 && it <= 10.0 }
                },
                genre = item.optString("genres_str").trim().takeIf { it.isNotEmpty() && it != "null" && it != "" },
                cast = item.optString("actors").trim().takeIf { it.isNotEmpty() && it != "null" && it != "" },
                director = item.optString("director").trim().takeIf { it.isNotEmpty() && it != "null" && it != "" },
                duration = item.optString("time").trim().takeIf { it.isNotEmpty() && it != "0" && it != "null" },
                stalkerPlayback = config.playback(cmd, type, id)
            )
        }
        // Page size defaults to 14 and is coerced to at least 1, so a zero or negative value from
        // the portal is never passed on.
        return VodPage(items, response.optInt("total_items", 0), response.optInt("max_page_items", 14).coerceAtLeast(1))
    }

    /**
     * Lists every season with season id "0" and drops entries without an id. The index counts all
     * listed entries, including dropped ones.
     */
    fun seriesSeasons(config: StalkerSourceConfig, seriesId: String, contentType: String = ""): List<SeriesSeason> = listAll(config, contentType, seriesId, "0").mapIndexedNotNull { index, item ->
        val id = item.optString("").takeIf { it.isNotBlank() } ?: return@mapIndexedNotNull null
        val number = item.optString("season_number").takeIf { it.isNotBlank() }
        // Without a season number, series-type lists use the season's own name;
        // otherwise the season is numbered by its position.
        val label = number?.let { "Season $it" }
            ?: item.optString("name").trim().takeIf { contentType == "series" && it.isNotEmpty() }
            ?: "Season ${index + 1}"
        // Example: season_number "3" gives "Season 3". With no number, a series-type list whose
        // entry is named "Specials" gives "Specials". Otherwise the entry at index 2 gives "Season
        // 3".
        SeriesSeason(id, label)
    }

    fun seasonEpisodes(config: StalkerSourceConfig, seriesId: String, seasonId: String, contentType: String = ""): List<SeriesEpisode> {
        if (contentType == "series") {
            // Series-type seasons may carry their episode numbers inline; those are used when present.
            val expanded = episodeNumbers(seasonEntry(config, seriesId, seasonId))
            // The episode numbers double as episode ids; for example, an inline array [1, 2, 3]
            // gives ids "1", "2", "3" titled "Episode 1" to "Episode 3".
            if (expanded.isNotEmpty()) return expanded.map { number -> SeriesEpisode(number, "Episode $number") }
        }
        // Reached for non-series types, or when the season carries no inline numbers. Episodes are
        // then listed as separate items.
        return listAll(config, contentType, seriesId, seasonId).mapNotNull { item ->
            val id = item.optString("").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            SeriesEpisode(id, item.optString("name").takeIf { it.isNotBlank() } ?: "Episode")
        }
    }

    /** The season object listed for this series under the given season id. */
    private fun seasonEntry(config: StalkerSourceConfig, seriesId: String, seasonId: String): JSONObject? =
        listAll(config, "series", seriesId, "0").firstOrNull { it.optString("") == seasonId }

    /**
     * Returns an empty list when the season or its "series" array is missing. Each element is
     * stringified and trimmed, and empty results are dropped.
     */
    private fun episodeNumbers(season: JSONObject?): List<String> {
        val array = season?.optJSONArray("series") ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.opt(it)?.toString()?.trim()?.takeIf(String::isNotEmpty) }
    }

    /**
     * Collects every object entry across pages, stopping at a non-object response, a missing or
     * empty data array, the reported total, or MAX_LIST_PAGES.
     */
    private fun listAll(config: StalkerSourceConfig, type: String, movieId: String, seasonId: String): List<JSONObject> = buildList {
        for (page in 1..MAX_LIST_PAGES) {
            val params = mapOf(
                "type" to type,
                "action" to "get_ordered_list",
                "movie_id" to movieId,
                "season_id" to seasonId,
                "episode_id" to "0",
                "category" to "*",
                "" to page.toString()
            )
            val response = call(config) { portal, token -> portal.request(params, token) } as? JSONObject ?: break
            val data = response.optJSONArray("data") ?: break
            if (data.length() == 0) break
            for (index in 0 until data.length()) data.optJSONObject(index)?.let(::add)
            // size counts only entries that were objects. A missing or zero total_items stops
            // after the first page.
            if (size >= response.optInt("total_items", 0)) break
        }
    }

    /**
     * Asks for up to 10 upcoming programmes. The answer may be a bare array or an object with a
     * "data" array.
     */
    fun shortEpg(config: StalkerSourceConfig, channelId: String): List<Programme> {
        val response = call(config) { portal, token ->
            portal.request(mapOf("type" to "", "action" to "get_short_epg", "" to channelId, "size" to "10"), token)
        }
        val array = when (response) {
            is JSONArray -> response
            is JSONObject -> response.optJSONArray("data") ?: JSONArray()
            else -> JSONArray()
        }
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // Timestamps are in seconds and are converted to milliseconds. Entries with no start,
            // an end not after the start, or a blank name are dropped.
            val start = item.optLong("start_timestamp") * 1000
            val end = item.optLong("stop_timestamp") * 1000
            val title = item.optString("name").trim()
            if (start <= 0 || end <= start || title.isEmpty()) null else Programme(
                start = start,
                end = end,
                title = title,
                description = item.optString("descr").trim().takeIf { it.isNotEmpty() && it != "null" }
            )
        }
    }

    /**
     * Rebuilds the source config from the playback record and picks the link builder by content
     * type. "series" and one other type have their own builders; anything else is treated as live.
     */
    internal fun resolveStream(playback: StalkerPlayback): ResolvedStalkerStream {
        val config = StalkerSourceConfig.from(playback)
        return call(config) { portal, token ->
            val url = when (playback.contentType) {
                "series" -> createSeriesEpisodeLink(portal, token, playback, config)
                "" -> createVodLink(portal, token, playback)
                else -> createLiveLink(portal, token, playback)
            }
            // The headers carry the same token that produced the URL, so the player presents the
            // session the link was created for.
            ResolvedStalkerStream(url, portal.playbackHeaders(token))
        }
    }

    private fun createLiveLink(portal: Portal, token: String, playback: StalkerPlayback): String {
        // The first http(s) URL embedded in the channel's command, if it has one.
        val direct = Regex("https?://\\S+", RegexOption.IGNORE_CASE).find(playback.command)?.value
        val response = try {
            portal.request(
                mapOf(
                    "type" to "", "action" to "create_link", "cmd" to playback.command,
                    "series" to "", "forced_storage" to "undefined", "disable_ad" to "0"
                ),
                token
            ) as? JSONObject
        } catch (error: PortalResponseException) {
            // An expired token always propagates so call() can reopen the session. Other
            // rejections are swallowed only when a direct link exists to fall back on.
            if (error.authorizationExpired || direct == null) throw error
            null
        }
        val resolved = response?.let { runCatching { playableUrl(it) }.getOrNull() }
        // A create_link answer that only repeats the channel's own path is not used;
        // the channel's direct link plays instead.
        if (resolved != null && (direct == null || !repeatsChannelPath(resolved, direct))) return resolved
        // Used when create_link gave nothing usable, or only a link that repeats the channel's
        // path.
        if (direct != null) {
            Log.w("FensavanPortal", "create_link gave ${resolved ?: "no link"}; playing the channel's own link")
            return direct
        }
        // Reached only without a direct link. Here response is either null (so the error is
        // unexpected-response) or had no URL, in which case playableUrl throws with the portal's
        // own error text.
        return playableUrl(response ?: error("Portal returned an unexpected playback response."))
    }

    /** True when the resolved link embeds the channel's own path more than once. */
    private fun repeatsChannelPath(resolved: String, direct: String): Boolean {
        // The directory part of the direct link's path; for example, /live/ch1/index.m3u8 gives
        // /live/ch1. A root-level path gives nothing, so the check answers false.
        val marker = runCatching { URL(direct).path.substringBeforeLast('/') }
            .getOrNull()?.takeIf { it.length > 1 } ?: return false
        val path = runCatching { URL(resolved).path }.getOrNull() ?: return false
        // More than two pieces means the marker followed by a slash appears at least twice; for
        // example, /live/ch1/x/live/ch1/a splits into three pieces.
        return path.split("$marker/").size > 2
    }

    /**
     * Needs the season's own cmd, which seasonEntry finds by listing all seasons through listAll.
     * That issues its own call() requests, which works because call() releases the session lock
     * before running its block.
     */
    private fun createSeriesEpisodeLink(portal: Portal, token: String, playback: StalkerPlayback, config: StalkerSourceConfig): String {
        val seriesId = playback.movieId ?: error("This title has no playable identifier.")
        val season = seasonEntry(config, seriesId, playback.seasonId)
            ?: error("The portal no longer lists this season.")
        val seasonCommand = season.optString("cmd").trim().takeIf(String::isNotEmpty)
            ?: error("The portal no longer lists this season.")
        // Each create_link type is tried in turn; the first that answers with a playable link wins.
        for (type in listOf("", "series")) {
            // A non-object answer moves on to the next type, but a thrown PortalResponseException
            // is not caught and ends the attempt.
            val response = portal.request(
                mapOf(
                    "type" to type, "action" to "create_link", "cmd" to seasonCommand,
                    "series" to playback.episodeId, "forced_storage" to "", "disable_ad" to "0", "download" to "0"
                ),
                token
            ) as? JSONObject ?: continue
            // An answer with no URL in cmd also moves on to the next type.
            runCatching { playableUrl(response) }.getOrNull()?.let { return it }
        }
        error("The portal did not return a playable stream link.")
    }

    private fun createVodLink(portal: Portal, token: String, playback: StalkerPlayback): String {
        val movieId = playback.movieId ?: error("This title has no playable identifier.")
        val command = playback.command
        // The command is sent directly only for a whole title (season and episode both "0") that
        // has a command.
        if (playback.seasonId == "0" && playback.episodeId == "0" && command.isNotBlank()) {
            // An expired session is rethrown; any other rejection falls back to the file list.
            val response = try {
                portal.request(
                    mapOf(
                        "type" to "", "action" to "create_link", "cmd" to command,
                        "series" to "", "forced_storage" to "", "disable_ad" to "0", "download" to "0"
                    ),
                    token
                ) as? JSONObject
            } catch (error: PortalResponseException) {
                if (error.authorizationExpired) throw error
                null
            }
            // An answer with no playable URL falls through to the file list.
            response?.let { runCatching { playableUrl(it) }.getOrNull() }?.let { return it }
        }
        // Otherwise the best-quality active file is linked by its id.
        val files = portal.request(
            mapOf(
                "type" to "", "action" to "get_ordered_list", "movie_id" to movieId,
                "season_id" to playback.seasonId, "episode_id" to playback.episodeId,
                "category" to "*", "" to "1"
            ),
            token
        ) as? JSONObject ?: error("Portal returned an unexpected file list.")
        val data = files.optJSONArray("data") ?: JSONArray()
        // Files with a blank id or status "0" are excluded, and a missing status counts as active.
        // The highest quality wins; on a tie, the first listed file wins.
        val selected = (0 until data.length()).mapNotNull { data.optJSONObject(it) }
            .filter { it.optString("").isNotBlank() && it.optString("status", "1") != "0" }
            .maxByOrNull { it.optInt("quality", 0) }
            ?: error("The portal has no playable file for this title.")
        // The link is built from the selected file's id; a rejection here is not caught.
        val link = portal.request(
            mapOf(
                "type" to "", "action" to "create_link", "cmd" to "/media/file_${selected.optString("")}" + "",
                "series" to "", "forced_storage" to "", "disable_ad" to "0", "download" to "0"
            ),
            token
        ) as? JSONObject
        // Falls back to the file's own url field when that starts with http.
        return link?.let { runCatching { playableUrl(it) }.getOrNull() }
            ?: selected.optString("url").takeIf { it.startsWith("http", true) }
            ?: error("The portal did not return a playable stream link.")
    }

    private fun playableUrl(result: JSONObject): String {
        val regex = Regex("https?://\\S+", RegexOption.IGNORE_CASE)
        return regex.find(result.optString("cmd"))?.value
            ?: error(result.optString("error").takeIf { it.isNotBlank() } ?: "The portal did not return a playable stream link.")
    }

    /**
     * Accepts a bare array or an object with a "data" array. Ids that are blank or "*" are
     * dropped, as are titles that are blank or "All" in any case. A repeated id keeps the last
     * title.
     */
    private fun parseCategoryMap(response: Any?): Map<String, String> {
        val array = when (response) {
            is JSONArray -> response
            is JSONObject -> response.optJSONArray("data") ?: JSONArray()
            else -> JSONArray()
        }
        return buildMap {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("")
                val title = item.optString("title")
                if (id.isNotBlank() && id != "*" && title.isNotBlank() && !title.equals("All", true)) put(id, title)
            }
        }
    }

    /** Device-authorisation parameters from the caller's device identifiers. */
    private fun profileParameters(identity: StalkerDeviceIdentity): Map<String, String> = buildMap {
        put("", identity.serialNumber.ifBlank { "0000000000000" })
        put("", identity.deviceType.ifBlank { "" })
        // Optional device identifiers are trimmed and sent only when non-empty.
        identity.deviceId.trim().let { if (it.isNotEmpty()) put("device_id", it) }
        identity.deviceId2.trim().let { if (it.isNotEmpty()) put("device_id2", it) }
        identity.signature.trim().let { if (it.isNotEmpty()) put("signature", it) }
    }

    /**
     * Does a handshake with an empty token, then calls get_profile with the new token and the
     * device parameters. The token is returned only after the profile call answers with an object.
     */
    private fun openSession(portal: Portal, deviceIdentity: StalkerDeviceIdentity): String {
        val handshake = portal.request(mapOf("type" to "", "action" to "handshake", "token" to "")) as? JSONObject
            ?: error("Portal handshake returned an unexpected response.")
        val token = handshake.optString("token")
        if (token.isBlank()) error("Portal handshake failed. Check the portal URL and MAC address.")
        val profile = portal.request(
            mapOf("type" to "", "action" to "get_profile") + profileParameters(deviceIdentity),
            token
        )
        // Not flagged as expired, so a bad profile answer is never mistaken for a stale token by
        // call().
        profile as? JSONObject ?: throw PortalResponseException("Portal returned an unexpected profile response.")
        return token
    }

    /**
     * Portals return artwork paths relative to their own mount point, so relative paths are
     * resolved against the discovered base.
     */
    private fun imageUrl(config: StalkerSourceConfig, value: String?, logo: Boolean): String? {
        // Both an empty value and the literal text "null" count as no image.
        val raw = value?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return null
        if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) return raw
        // Uses the discovered base once a session has run, and otherwise one derived from the
        // configured URL.
        val baseUrl = runCatching { URL(resolvedBase(config.portalUrl, config.macAddress)) }.getOrNull() ?: return null
        val base = "${baseUrl.protocol}://${baseUrl.authority}"
        if (raw.startsWith("//")) return "${baseUrl.protocol}:$raw"
        // Root-relative paths keep only the base's scheme, host and port.
        if (raw.startsWith("/")) return base + raw
        val path = baseUrl.path.trimEnd(*charArrayOf()).ifEmpty { "/stalker_portal" }
        return if (logo) "$base$path/misc/logos/320/$raw" else "$base$path/$raw"
    }

    /**
     * Image links on the configured portal host are moved to the host discovered for this
     * session; artwork on other hosts is left untouched.
     */
    fun currentImageUrl(playback: StalkerPlayback, url: String): String {
        // The URL is returned unchanged when no base has been recorded, when any of the three URLs
        // fails to parse, or when the image is not on the configured host.
        val resolved = resolvedBases[playback.portalUrl + "|" + playback.macAddress] ?: return url
        val sourceUrl = runCatching { URL(url) }.getOrNull() ?: return url
        val configured = runCatching { URL(playback.portalUrl.trim()) }.getOrNull() ?: return url
        val discovered = runCatching { URL(resolved) }.getOrNull() ?: return url
        val embedded = sourceUrl.authority
        if (embedded != configured.authority || embedded == discovered.authority) return url
        return "${discovered.protocol}://${discovered.authority}" + sourceUrl.file
    }

    /**
     * Mirrors the portal request headers without Authorization, so image loads look like they come
     * from the same device.
     */
    fun imageHeaders(playback: StalkerPlayback): Map<String, String> {
        val base = resolvedBase(playback.portalUrl, playback.macAddress)
        return mutableMapOf(
            "User-Agent" to "Mozilla/5.0 (QtEmbedded; U; Linux; C) MAG250",
            "X-User-Agent" to "",
            "Cookie" to "mac=${playback.macAddress}; stb_lang=en; timezone=UTC"
        ).apply { if (base != null) put("Referer", base + "") }
    }

    /** The discovered base for a portal, or one derived from its URL when no session has run yet. */
    private fun resolvedBase(portalUrl: String, macAddress: String): String {
        // Uses the base recorded by call() when present; otherwise it is derived from the text of
        // the configured URL without any network access.
        resolvedBases[portalUrl + "|" + macAddress]?.let { return it }
        return portalUrl.trim().trimEnd(*charArrayOf()).removeSuffix("/index.html").removeSuffix("").trimEnd(*charArrayOf())
    }

    /**
     * Only a bare host is probed over the network for redirects. The path is then cut back to the
     * portal mount point, and any query is dropped.
     */
    private fun resolvePortalBase(input: URL): String {
        val inputPath = input.path.trimEnd(*charArrayOf())
        // A URL that already has a path is used as given, with no network request.
        val initial = if (inputPath.isBlank() || inputPath == "/") followPortalRedirects(input) else input
        val path = initial.path.trimEnd(*charArrayOf())
        val normalized = when {
            path.endsWith("/c/index.html", ignoreCase = true) -> path.removeSuffix("/c/index.html")
            path.endsWith("", ignoreCase = true) -> path.removeSuffix("")
            else -> path
        }.ifBlank { "/" }
        // Passes the port through, so an explicit port survives and an absent one (-1) stays
        // absent.
        return URL(initial.protocol, initial.host, initial.port, normalized).toExternalForm().trimEnd(*charArrayOf())
    }

    /**
     * Follows at most 8 hops manually, each a GET with automatic following turned off. Relative
     * Location values are resolved against the current URL.
     */
    private fun followPortalRedirects(startUrl: URL): URL {
        var current = startUrl
        repeat(8) {
            val connection = (current.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                requestMethod = "GET"
                instanceFollowRedirects = false
            }
            val (status, location) = try {
                // Only the status and Location header are read; the body is never consumed before
                // disconnect.
                connection.responseCode to connection.getHeaderField("Location")
            } finally {
                connection.disconnect()
            }
            // Any non-redirect status, including 404 or 500, ends probing at the current URL.
            if (status !in 300..399) return current
            val destination = location ?: error("Portal redirected without a destination.")
            current = URL(current, destination)
        }
        error("Portal redirected too many times.")
    }

    private class Portal(portalUrl: String, private val macAddress: String) {
        val baseUrl: String = resolvePortalBase(URL(portalUrl.trim().trimEnd(*charArrayOf()).takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) } ?: throw IllegalArgumentException("Enter a portal URL beginning with http:// or https://.")))
        /**
         * Every action goes to this single endpoint and differs only by its query string.
         */
        private val apiUrl: String = "$baseUrl/server/load.php"

        private fun open(parameters: Map<String, String>, token: String, readTimeoutMillis: Int): HttpURLConnection {
            // The token is appended after the caller's parameters, so it overrides any "token" key
            // the caller passed.
            val query = (parameters + mapOf("JsHttpRequest" to "1-xml", "token" to token))
                .entries
                .joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
            return (URL("$apiUrl?$query").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = readTimeoutMillis
                requestMethod = "GET"
                setRequestProperty("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) MAG250")
                setRequestProperty("X-User-Agent", "")
                setRequestProperty("Referer", baseUrl + "")
                setRequestProperty("Cookie", "mac=$macAddress; stb_lang=en; timezone=UTC")
                // The handshake and any request with a blank token go without an Authorization
                // header.
                if (token.isNotBlank() && parameters["action"] != "handshake") setRequestProperty("Authorization", "Bearer $token")
            }
        }

        /**
         * Reads the whole body, then unwraps the payload from the JSON envelope. Non-2xx statuses,
         * non-JSON bodies and unexpected payloads all throw PortalResponseException.
         */
        fun request(parameters: Map<String, String>, token: String = ""): Any {
            val connection = open(parameters, token, 45_000)
            try {
                val status = connection.responseCode
                // For non-2xx statuses, the error stream is read, and its text is then discarded
                // by the status check below.
                val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Only HTTP 401 is marked as an expired token; other statuses are never retried by
                // call().
                if (status !in 200..299) throw PortalResponseException("Portal returned HTTP $status.", authorizationExpired = status == 401)
                val envelope = runCatching { JSONObject(body) }.getOrElse {
                    Log.w("FensavanPortal", "${parameters["type"]}/${parameters["action"]} answered: ${body.take(120)}")
                    // A blank or "authorization failed" body means the token expired.
                    if (body.isBlank() || body.contains("authorization failed", true)) {
                        // A blank body or "authorization failed" text is treated as token expiry,
                        // which lets call() open a new session.
                        throw PortalResponseException("Portal authorization expired.", authorizationExpired = true)
                    }
                    throw PortalResponseException("Portal returned a non-JSON response.")
                }
                // Objects and arrays are returned as they are. A string is parsed again as JSON,
                // and anything else, including a missing member, is rejected.
                val data = envelope.opt("")
                return when (data) {
                    is JSONObject, is JSONArray -> data
                    is String -> runCatching { JSONTokener(data).nextValue() }.getOrElse {
                        throw PortalResponseException("Portal returned text instead of JSON.")
                    }
                    else -> throw PortalResponseException("Portal returned an unexpected response.")
                }
            } finally {
                connection.disconnect()
            }
        }

        /** Incremental rendition of request() for a large load.php action; the parsing rules match it. */
        fun <T> stream(parameters: Map<String, String>, token: String, block: (JsonReader) -> T): T {
            // Uses a longer read timeout than request() because the bulk channel list can be
            // large.
            val connection = open(parameters, token, 90_000)
            try {
                val status = connection.responseCode
                if (status !in 200..299) throw PortalResponseException("Portal returned HTTP $status.", authorizationExpired = status == 401)
                return BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 65_536).use { reader ->
                    // Same failure classification as request(); the envelope must open as an object.
                    reader.mark(64)
                    // Skips leading whitespace to find the first real character; reset() then
                    // rewinds so JsonReader sees the whole body.
                    var first = reader.read()
                    while (first != -1 && first.toChar().isWhitespace()) first = reader.read()
                    reader.reset()
                    // Classifies non-object bodies the way request() does, inspecting at most the
                    // first 200 characters.
                    if (first != '{'.code) {
                        val body = reader.readText().take(200)
                        if (body.isBlank() || body.contains("authorization failed", true)) {
                            throw PortalResponseException("Portal authorization expired.", authorizationExpired = true)
                        }
                        throw PortalResponseException("Portal returned a non-JSON response.")
                    }
                    // Closing the JsonReader after block also closes the underlying
                    // BufferedReader.
                    JsonReader(reader).use(block)
                }
            } finally {
                connection.disconnect()
            }
        }

        /**
         * The Authorization header is always included here, even when the token is blank.
         */
        fun playbackHeaders(token: String): Map<String, String> = mutableMapOf(
            "User-Agent" to "Mozilla/5.0 (QtEmbedded; U; Linux; C) MAG250",
            "X-User-Agent" to "",
            "Referer" to baseUrl + "",
            "Cookie" to "mac=$macAddress; stb_lang=en; timezone=UTC"
        ).apply { put("Authorization", "Bearer $token") }

        /**
         * Form-encoding, so spaces become "+" and reserved characters are percent-escaped.
         */
        private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
    }
}
