package com.fensavan.tv

import kotlin.math.roundToInt

/**
 * Reads M3U/M3U8 playlists: the entries, which of them are live channels, movies or series
 * episodes, and the guide time shifts (tvg-shift, in hours) they carry.
 */
object M3uParser {

    /** One #EXTINF entry: its title, stream link, group and attributes (names lower-cased). */
    data class Entry(val title: String, val url: String, val group: String, val attributes: Map<String, String>)

    private val attribute = Regex("""([\w-]+)\s*=\s*"([^"]*)"""")
    /** "S01E02", "S1 E2", "s01.e02": season and episode numbers in a title. */
    private val episodeMark = Regex("""\bS(\d{1,3})\s*[._-]?\s*E(\d{1,4})\b""", RegexOption.IGNORE_CASE)
    /** File kinds that are on-demand titles; live streams come as .ts, .m3u8 or no extension. */
    private val vodExtensions = VIDEO_EXTENSIONS - setOf("ts", "m2ts", "mts")

    fun parse(text: String): List<Entry> {
        val entries = ArrayList<Entry>()
        var info: String? = null
        var group: String? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.isEmpty() -> Unit
                line.startsWith("#EXTINF", ignoreCase = true) -> { info = line; group = null }
                line.startsWith("#EXTGRP:", ignoreCase = true) -> group = line.substringAfter(':').trim()
                line.startsWith("#") -> Unit
                info != null -> {
                    entries += entry(info, group, line)
                    info = null
                }
            }
        }
        return entries
    }

    private fun entry(info: String, extGroup: String?, url: String): Entry {
        val body = info.substringAfter(':')
        val attributes = attribute.findAll(body).associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
        // The title follows the first comma outside the quoted attribute values.
        var quoted = false
        var comma = -1
        for ((index, char) in body.withIndex()) {
            if (char == '"') quoted = !quoted
            if (char == ',' && !quoted) { comma = index; break }
        }
        val title = (if (comma >= 0) body.substring(comma + 1).trim() else "")
            .ifEmpty { attributes["tvg-name"].orEmpty() }
            .ifEmpty { url.substringAfterLast('/').substringBefore('?') }
        val group = attributes["group-title"]?.takeIf { it.isNotEmpty() } ?: extGroup?.takeIf { it.isNotEmpty() } ?: "Other"
        return Entry(title, url, group, attributes)
    }

    /**
     * Live channels, movies and series. A series is one "Series" row with the id `m3u:<name>`;
     * its episodes follow as "Episodes" rows carrying the same id, category "Season N", in
     * season and episode order.
     */
    fun classify(entries: List<Entry>): List<Channel> {
        val result = ArrayList<Channel>()
        val episodes = LinkedHashMap<String, MutableList<Triple<Int, Int, Channel>>>()
        for (entry in entries) {
            val path = entry.url.substringBefore('?').lowercase()
            val logo = entry.attributes["tvg-logo"]?.takeIf { it.isNotEmpty() }
            val vod = "/movie/" in path || "/series/" in path || extensionOf(path.substringAfterLast('/')) in vodExtensions
            val mark = episodeMark.find(entry.title)
            if ("/series/" in path || (vod && mark != null)) {
                val name = (if (mark != null) entry.title.substring(0, mark.range.first) else entry.title)
                    .trim(' ', '-', '_', '.', '|', ':').ifEmpty { entry.title }
                val seriesId = "m3u:$name"
                val list = episodes.getOrPut(seriesId) {
                    result += Channel(name, category = entry.group, logoUrl = logo, section = "Series", xtreamSeriesId = seriesId)
                    ArrayList()
                }
                val season = mark?.groupValues?.get(1)?.toInt() ?: 1
                val number = mark?.groupValues?.get(2)?.toInt() ?: (list.size + 1)
                val rest = mark?.let { entry.title.substring(it.range.last + 1).trim(' ', '-', '_', '.', '|', ':') }.orEmpty()
                val title = listOf("Episode $number", rest).filter { it.isNotEmpty() }.joinToString(" - ")
                list += Triple(season, number, Channel(title, entry.url, "Season $season", logo, section = "Episodes", xtreamSeriesId = seriesId))
            } else {
                result += Channel(
                    entry.title, entry.url, entry.group, logo,
                    tvgId = entry.attributes["tvg-id"]?.takeIf { it.isNotEmpty() },
                    section = if (vod) "Movies" else "Live TV",
                )
            }
        }
        episodes.values.forEach { list -> list.sortedWith(compareBy({ it.first }, { it.second })).mapTo(result) { it.third } }
        return result
    }

    /**
     * The playlist's guide shift (tvg-shift on the #EXTM3U header) and each channel's own, in
     * minutes; channels are keyed by [EpgKeys.channelKey].
     */
    fun guideShifts(text: String): Pair<Int, Map<String, Int>> {
        val header = text.lineSequence().take(5).firstOrNull { it.trimStart().startsWith("#EXTM3U", ignoreCase = true) }
        val playlist = header?.let { line ->
            attribute.findAll(line).firstOrNull { it.groupValues[1].equals("tvg-shift", true) }?.groupValues?.get(2)
        }?.let(::minutes) ?: 0
        val channels = parse(text).mapNotNull { entry ->
            val shift = entry.attributes["tvg-shift"]?.let(::minutes) ?: return@mapNotNull null
            EpgKeys.channelKey(Channel(entry.title, tvgId = entry.attributes["tvg-id"]?.takeIf { it.isNotEmpty() })) to shift
        }.toMap()
        return playlist to channels
    }

    /** "2", "+1.5", "-3" hours as minutes; null when it isn't a number. */
    private fun minutes(hours: String): Int? = hours.trim().removePrefix("+").toDoubleOrNull()?.let { (it * 60).roundToInt() }
}
