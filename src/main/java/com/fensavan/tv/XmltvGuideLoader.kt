/*
 * Downloads XMLTV guides, maps their channels to playlist channels and writes the programmes of a
 * time window around now into the guide database. import walks the configured URLs in order; for
 * each one, open yields a connection and pull parser, and readFile reads the channel section into
 * a guide-id-to-key map before streaming programmes into the insert callback. Keys matched by an
 * earlier file are excluded from later files, so the first file that covers a channel supplies its
 * programmes. Icons found in channel entries go into a shared map that is saved once all files are
 * read.
 */
package com.fensavan.tv

import android.util.Xml

import java.net.HttpURLConnection
import java.net.URL
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream

import org.xmlpull.v1.XmlPullParser

/**
 * Reads XMLTV guides (plain or gzipped, from URL) and stores the programmes
 * for the installed channels in the on-device guide database.
 *
 * Matching works on two levels:
 *  - tvg-id <-> <channel id> is the primary, exact match
 *  - channel display-name <-> playlist name is the fallback for channels without tvg-id
 *
 * Only programmes overlapping a -12h/+72h window are kept.
 */
object XmltvGuideLoader {

    /**
     * Programmes are kept when they overlap [now - 43,200,000 ms, now + 259,200,000 ms) and stop
     * after they start.
     */
    private const val WINDOW_BACK_MS = 12L * 60 * 60 * 1000
    private const val WINDOW_AHEAD_MS = 72L * 60 * 60 * 1000
    private const val MAX_DESCRIPTION = 600

    /**
     * Anchored at the start with optional seconds and offset; anything after the optional offset
     * is ignored.
     */
    private val timePattern =
        Regex("""^(\d{4})(\d{2})(\d{2})(\d{2})(\d{2})(\d{2})?\s*([+-]\d{4})?""")

    data class Result(val matched: Int, val programmes: Int)

    /** Imports all guides into the database. */
    internal fun import(
        database: GuideDatabase,
        sourceId: String,
        settings: GuideSettings,
        channels: List<Pair<String?, String>> // tvgId, name
    ): Result {
        val keys = KeyMaps(channels)
        val matchedKeys = HashSet<String>()
        val icons = HashMap<String, String>()
        var programmes = 0
        val errors = ArrayList<String>()
        database.replace(sourceId, settings.signature) { insert ->
            for (url in settings.xmltvUrls) {
                // Once every playlist key has programmes, the remaining URLs are not downloaded.
                if (matchedKeys.size >= keys.allKeys.size) break // everything covered
                runCatching {
                    val stats = readFile(url, keys, matchedKeys, icons, insert)
                    // Matched keys are merged only after a file finishes, so the whole file is
                    // read against the same matchedSoFar set. If readFile throws partway, rows
                    // already passed to insert are not counted here and their keys stay unmatched.
                    matchedKeys.addAll(stats.first)
                    programmes += stats.second
                }.onFailure { e ->
                    errors.add("${runCatching { URL(url).host }.getOrDefault(url)}: ${e.message ?: e.javaClass.simpleName}")
                }
            }
            // No exception is thrown if every file was read but none matched, or if at least one
            // key matched. The caller then gets Result(0, 0) or partial counts.
            if (matchedKeys.isEmpty() && errors.isNotEmpty()) {
                // No guide could be read at all.
                throw IllegalStateException(errors.joinToString("; "))
            }
        }
        // Icons come from every file read; putIfAbsent in readChannel means the first icon seen
        // for a key is kept.
        if (icons.isNotEmpty()) database.saveIcons(sourceId, icons)
        return Result(matchedKeys.size, programmes)
    }

    /**
     * Reads only the channel section of a guide (up to the first programme)
     * to collect channel icons.
     */
    fun channelIcons(url: String, channels: List<Pair<String?, String>>): Map<String, String> {
        // Uses the same matching as import but only collects icons. The id/key pair returned by
        // readChannel is ignored.
        val keys = KeyMaps(channels)
        val icons = HashMap<String, String>()
        val (connection, parser) = open(url)
        try {
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Reading stops at the first programme, so the programme section is never
                    // downloaded past that point.
                    if (parser.name == "channel") readChannel(parser, keys, icons)
                    else if (parser.name == "programme") break
                }
                event = parser.next()
            }
        } finally {
            connection.disconnect()
        }
        return icons
    }

    /** Reads a <channel> entry completely and returns (guide id, key set). */
    private fun readChannel(
        parser: XmlPullParser,
        keys: KeyMaps,
        icons: MutableMap<String, String>
    ): Pair<String, Set<String>>? {
        // Null when the channel has no id attribute. Icons are still recorded through display-name
        // matches, but the method then returns null.
        val guideId = parser.getAttributeValue(null, "id")
        val names = ArrayList<String>()
        var icon: String? = null
        children(parser) { tag ->
            when (tag) {
                "display-name" -> names.add(text(parser))
                "icon" -> {
                    // The first icon whose src starts with "http" (case-insensitive) wins. An icon
                    // with any other src leaves icon null, so a later icon element is tried.
                    if (icon == null) {
                        icon = parser.getAttributeValue(null, "src")?.trim()
                            ?.takeIf { it.startsWith("http", true) }
                    }
                    skip(parser)
                }
                else -> skip(parser)
            }
        }
        // Union of the matches by id and by any display name, so one guide channel can feed
        // several playlist keys.
        val matched = keys.keysFor(guideId, names)
        icon?.let { url -> matched.forEach { icons.putIfAbsent(it, url) } }
        return guideId?.let { it to matched }
    }

    /** Opens the guide transparently (gzip detection via magic bytes). */
    private fun open(url: String): Pair<HttpURLConnection, XmlPullParser> {
        // The caller owns the returned connection and must disconnect it. Both callers do this in
        // a finally block.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            setRequestProperty("User-Agent", "Fensavan")
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) error("HTTP $code")
            var stream = connection.inputStream.buffered(65536)
            // mark/reset on the buffered stream lets the first two bytes be compared with the gzip
            // signature and then given back to the parser.
            stream.mark(2)
            val gzip = stream.read() == 0x1f && stream.read() == 0x8b
            stream.reset()
            if (gzip) stream = GZIPInputStream(stream, 65536).buffered(65536)
            val parser = Xml.newPullParser()
            // Relaxed mode is enabled where the parser supports it; if setFeature throws, the
            // error is swallowed and parsing continues in strict mode.
            runCatching {
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true)
            }
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(stream, null)
            return Pair(connection, parser)
        } catch (e: Exception) {
            // Close connection as soon as constructing the parser fails.
            connection.disconnect()
            throw e
        }
    }

    /** Returns (matched keys, number of stored programmes) for this file. */
    private fun readFile(
        url: String,
        keys: KeyMaps,
        matchedSoFar: Set<String>,
        icons: MutableMap<String, String>,
        insert: (String, Programme) -> Unit
    ): Pair<Set<String>, Int> {
        val now = System.currentTimeMillis()
        val windowStart = now - WINDOW_BACK_MS
        val windowEnd = now + WINDOW_AHEAD_MS

        val (connection, parser) = open(url)
        try {
            // guide id -> set of playlist keys (only for the channels in the list)
            val channelKeys = HashMap<String, Set<String>>()
            val matchedKeys = HashSet<String>()
            var programmes = 0
            var channelsDone = 0
            var channelsEnded = false
            // One UTC calendar is reused for every parseTime call in this file; parseTime clears
            // it before each use.
            val timeCal = GregorianCalendar(TimeZone.getTimeZone("UTC"))

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "channel" -> {
                            // Counted even if the channel maps to no key, so a file with channel
                            // entries can end early at its first programme.
                            channelsDone++
                            readChannel(parser, keys, icons)?.let { (id, set) ->
                                if (set.isNotEmpty()) channelKeys[id] = set
                            }
                            event = parser.next()
                            continue
                        }
                        "programme" -> {
                            // Channel section ended: if nothing in this file
                            // maps to new channels, stop here.
                            if (!channelsEnded) {
                                // At the first programme, the file is abandoned when every key it
                                // maps was already filled by an earlier file. A file without any
                                // channel entries is always read in full.
                                if (channelsDone > 0 &&
                                    channelKeys.values.none { s -> s.any { it !in matchedSoFar } }) {
                                    return Pair(matchedKeys, 0)
                                }
                                channelsEnded = true
                            }
                            val guideId = parser.getAttributeValue(null, "channel").orEmpty()
                            // Channel entries are looked up by the exact attribute value. If none
                            // matches, the lowercased id is tried against the playlist tvg-ids,
                            // which covers programmes whose channel has no usable channel entry.
                            val targetKeys = (channelKeys[guideId]
                                ?: keys.byId[guideId.trim().lowercase(Locale.ROOT)])
                                ?.filterNot { it in matchedSoFar }
                            val start = parseTime(timeCal, parser.getAttributeValue(null, "start"))
                            val stop = parseTime(timeCal, parser.getAttributeValue(null, "stop"))
                            // Each of these cases consumes the whole element with skip so the
                            // parser ends on its end tag.
                            if (targetKeys.isNullOrEmpty() || start == null || stop == null ||
                                stop <= windowStart || start >= windowEnd || stop <= start) {
                                skip(parser)
                            } else {
                                var title = ""
                                var subtitle: String? = null
                                var description: String? = null
                                var category: String? = null
                                // For title, the first non-empty text wins. For sub-title, desc
                                // and category, the first non-blank text wins, because blank text
                                // is stored as null and can be replaced later.
                                children(parser) { tag ->
                                    when (tag) {
                                        "title" -> {
                                            val s = text(parser)
                                            if (title.isEmpty()) title = s
                                        }
                                        "sub-title" -> {
                                            val s = text(parser)
                                            if (subtitle == null) subtitle = s.ifBlank { null }
                                        }
                                        "desc" -> {
                                            val s = text(parser)
                                            if (description == null)
                                                description = s.ifBlank { null }?.take(MAX_DESCRIPTION)
                                        }
                                        "category" -> {
                                            val s = text(parser)
                                            if (category == null) category = s.ifBlank { null }
                                        }
                                        else -> skip(parser)
                                    }
                                }
                                // Untitled programmes are dropped. The element has already been
                                // consumed, so parsing continues normally.
                                if (title.isNotBlank()) {
                                    val programme = Programme(
                                        start,
                                        stop,
                                        title,
                                        subtitle,
                                        description,
                                        category
                                    )
                                    // One row per playlist key, so a programme shared by two
                                    // channels adds 2 to the count.
                                    targetKeys.forEach { key ->
                                        insert(key, programme)
                                        matchedKeys.add(key)
                                        programmes++
                                    }
                                }
                            }
                            // Both branches leave the parser on the programme end tag; this moves
                            // past it.
                            event = parser.next()
                            continue
                        }
                    }
                }
                event = parser.next()
            }
            return Pair(matchedKeys, programmes)
        } finally {
            connection.disconnect()
        }
    }

    /** Parses the XMLTV time format "yyyyMMddHHmm[ss] [+HHmm]" into epoch millis. */
    private fun parseTime(calendar: GregorianCalendar, value: String?): Long? {
        if (value == null) return null
        val match = timePattern.find(value.trim()) ?: return null
        // Missing optional groups destructure as empty strings. That is why seconds fall back to 0
        // and the offset is checked with isNotEmpty.
        val (y, mo, d, h, mi, se, offset) = match.destructured
        calendar.clear()
        // Calendar months are zero-based, hence the minus one. Because the calendar is in UTC, a
        // time without an offset is read as UTC.
        calendar.set(
            y.toInt(), mo.toInt() - 1, d.toInt(),
            h.toInt(), mi.toInt(), se.toIntOrNull() ?: 0
        )
        var millis = calendar.timeInMillis
        if (offset.isNotEmpty()) {
            // Local time is UTC plus the offset, so the offset is subtracted. "+0130" gives 90
            // minutes and subtracts 5,400,000 ms; "-0500" adds 18,000,000 ms.
            val offsetMinutes = offset.substring(1, 3).toInt() * 60 + offset.substring(3, 5).toInt()
            millis -= offsetMinutes * 60_000L * (if (offset[0] == '-') -1 else 1)
        }
        return millis
    }

    // --- XML helpers ---

    private inline fun children(parser: XmlPullParser, onChild: (String) -> Unit) {
        // Depth of the parent start tag. Each callback must consume its child up to the child's
        // end tag (via text or skip), or a nested end tag could be taken for the parent's.
        val depth = parser.depth
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG && parser.depth == depth) return
            if (parser.eventType == XmlPullParser.START_TAG) onChild(parser.name)
        }
    }

    /**
     * Called on a start tag. It returns the element's text, including text inside nested tags,
     * trimmed, and leaves the parser on the element's end tag.
     */
    private fun text(parser: XmlPullParser): String {
        val result = StringBuilder()
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.TEXT -> result.append(parser.text)
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        return result.toString().trim()
    }

    /**
     * Called on a start tag. It consumes everything up to the matching end tag, or stops at the
     * end of the document.
     */
    private fun skip(parser: XmlPullParser) {
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    /** Precomputed maps: guide id / display name -> playlist keys. */
    private class KeyMaps(channels: List<Pair<String?, String>>) {
        /**
         * Keys are the trimmed tvg-id in its original case, while byId is indexed by the
         * lowercased id. Two ids that differ only in case therefore share one bucket.
         */
        val byId = HashMap<String, MutableSet<String>>()
        val byName = HashMap<String, MutableSet<String>>()
        val allKeys = HashSet<String>()

        init {
            for ((tvgId, name) in channels) {
                val id = tvgId?.trim()?.takeIf { it.isNotEmpty() }
                val normalized = EpgKeys.normalizeName(name)
                // Channels without a tvg-id get a "name:"-prefixed key, so they cannot collide
                // with a tvg-id key. Duplicate entries collapse into one key.
                val key = id ?: ("name:" + normalized)
                allKeys.add(key)
                // A channel with a tvg-id is matchable only by id, never by display name.
                if (id != null) {
                    byId.getOrPut(id.lowercase(Locale.ROOT)) { HashSet() }.add(key)
                } else if (normalized.isNotEmpty()) {
                    byName.getOrPut(normalized) { HashSet() }.add(key)
                }
            }
        }

        /** Playlist keys for a guide channel, matched via id first, then display names. */
        fun keysFor(guideId: String?, displayNames: List<String>): Set<String> {
            val result = HashSet<String>()
            // The id and every display name are all consulted; all matches are combined.
            guideId?.trim()?.lowercase(Locale.ROOT)?.let { byId[it]?.let(result::addAll) }
            for (name in displayNames) {
                byName[EpgKeys.normalizeName(name)]?.let(result::addAll)
            }
            return result
        }
    }
}
