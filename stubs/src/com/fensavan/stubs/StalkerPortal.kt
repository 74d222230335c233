// Stand-in: a Stalker (MAC) portal, written from StalkerPortalClient. On 127.0.0.1 it answers
// <any path>/server/load.php, reading the parameters and writing the JSON envelope under exactly the
// names the client uses, blank names included: handshake (a new token), get_profile, get_genres,
// get_all_channels, get_ordered_list (live pages, VOD pages by category and search, a series'
// seasons and a season's episodes), get_categories, get_short_epg and create_link (a link to a
// small sample file it serves under /media/). Requests other than the handshake need a token it
// gave out ("Authorization failed." otherwise, or HTTP 401 after expireTokens(401)). Lists come from stubs/data/stalker/portal.json;
// guide times there are minutes from the start of the current hour. It records every request's path
// and headers; other paths (logos, say) get a 404.
package com.fensavan.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StalkerPortal(
    private val data: File = File("stubs/data/stalker"),
    private val media: File = File("stubs/data/xtream/sample.ts"),
    port: Int = 0,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val portal = JSONObject(File(data, "portal.json").readText())
    private val tokens = HashSet<String>()
    private var rejectStatus = 200
    private val hour = System.currentTimeMillis() / 3_600_000 * 3_600_000
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    /** The portal address a source is set up with. */
    val portalUrl: String get() = "$url/stalker_portal"
    /** Every request's path with the headers it came with, in order. */
    val requests: MutableList<Pair<String, Headers>> = Collections.synchronizedList(ArrayList())

    /** Forgets every token it gave out; a request with one then gets [status]. */
    fun expireTokens(status: Int) {
        // Set under the token lock, which a request takes before it reads the status.
        synchronized(tokens) { tokens.clear(); rejectStatus = status }
    }

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        requests += path to exchange.requestHeaders
        if (path.startsWith("/media/")) return reply(exchange, "video/mp2t", media.readBytes())
        if (!path.endsWith("/server/load.php")) return reply(exchange, 404)
        // Pairs in order; a name may be blank, and a later pair wins as in the client's map.
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val action = query["action"]
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (action != "handshake" && synchronized(tokens) { bearer !in tokens }) {
            return if (rejectStatus != 200) reply(exchange, rejectStatus) else reply(exchange, "text/html", "Authorization failed.".toByteArray())
        }
        val result: Any = when (action) {
            "handshake" -> JSONObject().put("token", UUID.randomUUID().toString().also { synchronized(tokens) { tokens += it } })
            "get_profile" -> JSONObject().put("status", 0)
            "get_genres" -> categories("genres")
            "get_categories" -> categories(if (query["type"] == "series") "series_categories" else "vod_categories")
            "get_all_channels" -> JSONObject().put("data", JSONArray(portal.getJSONArray("channels").jsonObjects().map(::channel)))
            "get_ordered_list" -> orderedList(query)
            "get_short_epg" -> JSONArray(portal.getJSONObject("epg").optJSONArray(query[""].orEmpty()).jsonObjects().take(query["size"]?.toIntOrNull() ?: 10).map {
                val start = hour / 1000 + it.getLong("start") * 60
                JSONObject().put("name", it.getString("name")).put("descr", it.optString("descr"))
                    .put("start_timestamp", start).put("stop_timestamp", start + it.getLong("minutes") * 60)
            })
            "create_link" -> JSONObject().put("cmd", "ffmpeg $url/media/" + query["cmd"].orEmpty().substringAfterLast('/').ifEmpty { "stream" } +
                (query["series"]?.takeIf { it.isNotEmpty() }?.let { "?episode=$it" } ?: ""))
            else -> JSONArray()
        }
        reply(exchange, "application/json", JSONObject().put("", result).toString().toByteArray())
    }

    private fun categories(list: String) =
        JSONArray(portal.getJSONArray(list).jsonObjects().map { JSONObject().put("", it.getString("id")).put("title", it.getString("title")) })

    /** A live channel as the bulk list and the ordered list both carry it. */
    private fun channel(item: JSONObject) = JSONObject(item.toString()).put("", item.getString("id"))

    private fun orderedList(query: Map<String, String>): JSONObject {
        val movieId = query["movie_id"]?.takeIf { it.isNotEmpty() && it != "0" }
        val rows: List<JSONObject> = when {
            query.containsKey("genre") -> portal.getJSONArray("channels").jsonObjects()
                .filter { query["genre"] == "*" || it.optString("tv_genre_id") == query["genre"] }.map(::channel)
            movieId != null -> {
                val seasons = portal.getJSONArray("vod").jsonObjects().firstOrNull { it.getString("id") == movieId }
                    ?.optJSONArray("seasons").jsonObjects()
                val season = query["season_id"]?.takeIf { it != "0" }
                if (season == null) seasons.map { JSONObject(it.toString()).put("", it.getString("id")) }
                else seasons.firstOrNull { it.getString("id") == season }?.optJSONArray("series").let { numbers ->
                    List(numbers?.length() ?: 0) { JSONObject().put("", numbers!!.get(it).toString()).put("name", "Episode ${numbers.get(it)}") }
                }
            }
            else -> portal.getJSONArray("vod").jsonObjects().filter { item ->
                (query["category"] == "*" || item.optString("category_id") == query["category"]) &&
                    (query["type"] != "series" || item.optString("is_series") == "1") &&
                    item.getString("name").contains(query["search"].orEmpty(), ignoreCase = true)
            }.map { JSONObject(it.toString()).put("", it.getString("id")) }
        }
        val page = query[""]?.toIntOrNull() ?: 1
        return JSONObject().put("total_items", rows.size).put("max_page_items", PAGE)
            .put("data", JSONArray(rows.drop((page - 1) * PAGE).take(PAGE)))
    }

    override fun close() = server.stop(0)

    private companion object {
        const val PAGE = 14
    }
}
