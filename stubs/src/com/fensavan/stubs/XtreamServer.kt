// Stand-in: an Xtream Codes server, written from XtreamClient's calls. On 127.0.0.1 it answers
// player_api.php (the account with no action; live/vod/series categories and lists filtered by
// category_id; get_series_info, get_vod_info; get_short_epg and get_simple_data_table with
// base64 titles), xmltv.php (an XMLTV guide built from the same listings) and
// /live|movie|series/<user>/<pass>/<id>.<ext> (a small sample file). Lists come from
// stubs/data/xtream/catalog.json; guide times there are minutes from the start of the current hour.
// A wrong username or password gets auth 0 from the API and 403 for media.
package com.fensavan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class XtreamServer(
    private val data: File = File("stubs/data/xtream"),
    val username: String = "user",
    val password: String = "pass",
    port: Int = 0,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val catalog = JSONObject(File(data, "catalog.json").readText())
    private val hour = System.currentTimeMillis() / 3_600_000 * 3_600_000
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    /** Requests seen, as "path?query", so tests can tell what the client asked for. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        requests += path + "?" + exchange.requestURI.rawQuery.orEmpty()
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val authorized = query["username"] == username && query["password"] == password
        when {
            path.endsWith("/player_api.php") -> reply(exchange, "application/json", api(authorized, query).toByteArray())
            path.endsWith("/xmltv.php") ->
                if (authorized) reply(exchange, "application/xml", xmltv().toByteArray()) else reply(exchange, 403)
            else -> {
                val parts = path.trim('/').split('/')
                // Only the path's shape and the credentials are checked here. The id and extension
                // are never looked up, so any id gets 200 with the same sample.ts bytes, even one
                // absent from catalog.json. A real Xtream server instead streams the content of
                // the requested id.
                val media = parts.size == 4 && parts[0] in setOf("live", "movie", "series")
                if (!media) reply(exchange, 404)
                else if (parts[1] != username || parts[2] != password) reply(exchange, 403)
                else reply(exchange, "video/mp2t", File(data, "sample.ts").readBytes())
            }
        }
    }

    private fun api(authorized: Boolean, query: Map<String, String>): String {
        if (!authorized) return JSONObject().put("user_info", JSONObject().put("auth", 0)).toString()
        fun inCategory(list: String) = JSONArray(catalog.getJSONArray(list).jsonObjects()
            .filter { query["category_id"] == null || it.optString("category_id") == query["category_id"] })
        // With no action, the reply holds the catalog's user_info plus a server_info that has only
        // url and port. A real Xtream server's server_info carries more fields, such as its
        // protocol and current server time.
        return when (query["action"]) {
            null -> JSONObject().put("user_info", catalog.getJSONObject("user_info"))
                .put("server_info", JSONObject().put("url", "127.0.0.1").put("port", server.address.port))
            "get_live_categories" -> catalog.getJSONArray("live_categories")
            "get_vod_categories" -> catalog.getJSONArray("vod_categories")
            "get_series_categories" -> catalog.getJSONArray("series_categories")
            "get_live_streams" -> inCategory("live_streams")
            "get_vod_streams" -> inCategory("vod_streams")
            "get_series" -> inCategory("series")
            "get_series_info" -> catalog.getJSONObject("series_info").optJSONObject(query["series_id"].orEmpty()) ?: JSONArray()
            "get_vod_info" -> JSONObject().put("info", catalog.getJSONObject("vod_info").optJSONObject(query["vod_id"].orEmpty()) ?: JSONArray())
            "get_short_epg" -> JSONObject().put("epg_listings", JSONArray(listings(query["stream_id"].orEmpty())
                .filter { it.optLong("stop_timestamp") * 1000 > System.currentTimeMillis() }
                .take(query["limit"]?.toIntOrNull() ?: 4)))
            "get_simple_data_table" -> JSONObject().put("epg_listings", JSONArray(listings(query["stream_id"].orEmpty())))
            else -> JSONArray()
        }.toString()
    }

    /** The stream's programmes with absolute times in seconds and base64 text, as servers send them. */
    private fun listings(streamId: String): List<JSONObject> =
        catalog.getJSONObject("epg").optJSONArray(streamId).jsonObjects().map { item ->
            val start = hour / 1000 + item.getLong("start") * 60
            JSONObject().put("title", encode(item.getString("title"))).put("description", encode(item.optString("description")))
                .put("start_timestamp", start.toString()).put("stop_timestamp", (start + item.getLong("minutes") * 60).toString())
        }

    private fun xmltv(): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val streams = catalog.getJSONArray("live_streams").jsonObjects().filter { it.optString("epg_channel_id").let { id -> id.isNotBlank() && id != "null" } }
        val out = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        for (stream in streams) {
            out.append("<channel id=\"${escape(stream.getString("epg_channel_id"))}\"><display-name>${escape(stream.getString("name"))}</display-name>")
            stream.optString("stream_icon").takeIf { it.isNotBlank() }?.let { out.append("<icon src=\"${escape(it)}\"/>") }
            out.append("</channel>\n")
        }
        for (stream in streams) for (item in catalog.getJSONObject("epg").optJSONArray(stream.optString("stream_id")).jsonObjects()) {
            val start = hour + item.getLong("start") * 60_000
            out.append("<programme start=\"${format.format(Date(start))}\" stop=\"${format.format(Date(start + item.getLong("minutes") * 60_000))}\" ")
                .append("channel=\"${escape(stream.getString("epg_channel_id"))}\"><title>${escape(item.getString("title"))}</title>")
                .append("<desc>${escape(item.optString("description"))}</desc></programme>\n")
        }
        return out.append("</tv>\n").toString()
    }

    private fun encode(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    override fun close() = server.stop(0)
}

internal fun JSONArray?.jsonObjects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { optJSONObject(it) }.filterNotNull()

internal fun reply(exchange: HttpExchange, type: String, body: ByteArray) {
    exchange.responseHeaders.add("Content-Type", type)
    exchange.sendResponseHeaders(200, body.size.toLong())
    exchange.responseBody.write(body)
}

internal fun reply(exchange: HttpExchange, status: Int) = exchange.sendResponseHeaders(status, -1)
