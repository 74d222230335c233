package com.fensavan.tv

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads plain `Index of …` folder listings served over HTTP. The parsing is
 * shape-based rather than tied to one server's layout: it takes the folder's
 * own links and nothing else, which ignores the sort headers, "Parent
 * Directory" and the search box without having to name any of them.
 */
object FolderScanner {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    // Safety rails. A mistyped address or a site with an endless space of
    // generated sub-folders would otherwise keep the scanner busy for ever.
    private const val MAX_FOLDERS = 50_000
    private const val MAX_VIDEOS = 100_000
    private const val MAX_DEPTH = 20
    // Folders read in parallel per round.
    private const val WAVE_SIZE = 8

    /**
     * The closing quote must match the opening one. An href without quotes is never matched.
     */
    private val anchor = Regex("""<a\s[^>]*?href\s*=\s*(["'])(.*?)\1[^>]*>""", RegexOption.IGNORE_CASE)
    private val tag = Regex("<[^>]+>")
    private val isoDate = Regex("""(\d{4})-(\d{2})-(\d{2})""")
    private val textDate = Regex("""(\d{1,2})-([A-Za-z]{3})-(\d{4})""")
    private val unitSize = Regex("""(?<![\w.:-])(\d+(?:\.\d+)?)\s*([KMGT])(?:i?B)?(?![\w])""", RegexOption.IGNORE_CASE)
    private val byteSize = Regex("""(?<![\w.:-])(\d{4,})(?![\w.:-])""")

    /**
     * Walks the tree under the source's address breadth-first and hands the
     * videos it finds to [onVideos] in batches of 200, so only the current
     * batch plus the folder frontier is ever held. Returns the number of
     * videos found.
     */
    suspend fun scan(
        config: FolderSourceConfig,
        group: String,
        onProgress: (ScanProgress) -> Unit,
        onVideos: (List<Channel>) -> Unit,
    ): Int = coroutineScope {
        val root = config.url.toHttpUrlOrNull()
            ?: throw IllegalStateException("Enter the folder's full address, starting with http:// or https://.")
        val headers = config.headers()

        // Errors on the root are not caught and end the scan. Only child folders are retried and
        // skipped.
        val (resolvedRoot, firstPage) = fetch(root, headers, isRoot = true)
        // The search below is defined in terms of the folder we were pointed
        // at, so normalise it to a directory: typing "…/path" and "…/path/"
        // must describe the same tree.
        var base = resolvedRoot.newBuilder().query(null).fragment(null).build()
        // A path without a trailing slash is cut back to its parent folder, so "/media/index.html"
        // becomes "/media/".
        if (!base.encodedPath.endsWith("/")) base = base.resolve("./") ?: base
        val baseKey = key(base)

        // The root folder counts as the first one found.
        var folders = 1
        var scanned = 0
        var videoCount = 0

        // Frontier of folders still to read, with their depth. ArrayDeque keeps
        // the walk breadth-first.
        val queue = ArrayDeque<Pair<HttpUrl, Int>>()
        val seen = hashSetOf(baseKey)
        // Videos found so far but not yet handed off; flushed every 200.
        val batch = ArrayList<FoundVideo>()
        fun flush() {
            if (batch.isEmpty()) return
            onVideos(batch.toItems(group))
            batch.clear()
        }
        // This only runs on the scan's own coroutine, never inside the async blocks.
        fun take(result: Listing, depth: Int) {
            // Pictures in the same folder, by file name.
            val pictures = result.files.filter { extensionOf(it.first.pathSegments.last()) in IMAGE_EXTENSIONS }
                .associate { it.first.pathSegments.last() to it.first.toString() }
            val videos = result.files.filter { extensionOf(it.first.pathSegments.last()) in VIDEO_EXTENSIONS }
            for ((url, listed) in videos) {
                // The cap is checked per video, so a large folder can stop part-way through.
                if (videoCount >= MAX_VIDEOS) break
                val name = url.pathSegments.last()
                batch += FoundVideo(
                    name,
                    url.toString(),
                    mediaDetails(name, sizeIn(listed), dateIn(listed)),
                    pictureFor(name, videos.size, pictures),
                )
                videoCount++
            }
            if (depth < MAX_DEPTH) {
                for (child in result.folders) {
                    // The root already counts toward MAX_FOLDERS.
                    if (folders >= MAX_FOLDERS) break
                    // Keys ignore query and fragment, so "x/?C=N" and "x/" are queued once.
                    if (seen.add(key(child))) {
                        folders++
                        queue.addLast(child to depth + 1)
                    }
                }
            }
            scanned++
            if (batch.size >= 200) flush()
        }

        take(firstPage, depth = 0)
        onProgress(ScanProgress(scanned, folders, videoCount))

        // Read folders a small bunch at a time, in parallel.
        while (queue.isNotEmpty() && videoCount < MAX_VIDEOS) {
            ensureActive()
            // This takes up to WAVE_SIZE folders off the front of the queue, in the order they
            // were found.
            val wave = (0 until minOf(WAVE_SIZE, queue.size)).map { queue.removeFirst() }
            val results = wave.map { (folder, depth) ->
                async(Dispatchers.IO) {
                    // Retry before giving up: a folder passed over is a whole
                    // subtree missing. One that still fails counts as read.
                    val page = runCatching { retrying { fetch(folder, headers, isRoot = false) } }
                        .getOrNull()
                        // Never follow a link off the source's own host or out of
                        // its own folder: that's how a scan wanders into the rest
                        // of the site (or another site) instead of this tree.
                        ?.takeIf { it.first.host == base.host && it.first.encodedPath.startsWith(base.encodedPath) }
                    // A null page means the fetch failed three times or landed outside the tree.
                    // Either way the folder is counted as scanned.
                    depth to page?.second
                }
            }.awaitAll()
            // Sequential take keeps `seen` and `folders` coherent without a lock.
            for ((depth, page) in results) if (page != null) take(page, depth) else scanned++
            onProgress(ScanProgress(scanned, folders, videoCount))
        }
        // Hands off the remainder, which can be fewer than 200.
        flush()
        videoCount
    }

    private fun key(url: HttpUrl): String =
        // Query and fragment are dropped so two views of one folder aren't
        // walked twice.
        url.newBuilder().query(null).fragment(null).build().toString()

    private class Listing(val folders: List<HttpUrl>, val files: List<Pair<HttpUrl, String>>)

    // Three tries with a pause that grows (0.4s, 0.8s, 1.2s): rides out the
    // transient breaks a long walk hits without holding the scan up for long.
    private fun <T> retrying(block: () -> T): T {
        var last: Exception? = null
        repeat(3) { attempt ->
            try { return block() } catch (e: Exception) {
                last = e
                // The pause also follows the last failure, so a folder that never answers costs
                // 2.4s of blocked thread.
                Thread.sleep(400L * (attempt + 1))
            }
        }
        // repeat(3) always assigns last before reaching here, so it is never null.
        throw last!!
    }

    /** One folder read. [isRoot] only gates the "is this a folder at all" checks. */
    private fun fetch(url: HttpUrl, headers: Map<String, String>, isRoot: Boolean): Pair<HttpUrl, Listing> {
        // Caller headers are set with header(), so each one replaces rather than adds to a header
        // of the same name.
        val request = Request.Builder().url(url)
            .header("User-Agent", headers["User-Agent"] ?: "Mozilla/5.0 (Linux; Android) Fensavan")
            .also { builder -> headers.filterKeys { it != "User-Agent" }.forEach { builder.header(it.key, it.value) } }
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val reason = when (response.code) {
                    401 -> "This folder needs a username and password. Add them to the source."
                    403 -> "The site refused access (403). If it plays in a browser, set the source's Referer or User-Agent."
                    404 -> "Nothing was found at this address (404)."
                    else -> "The site answered ${response.code}."
                }
                throw IllegalStateException(reason)
            }
            // Follow the server here (http→https and the like) so every link can
            // be resolved against the address that actually answered.
            val landedOn = response.request.url
            // Only the root address must be an HTML page; a missing type is let through.
            if (isRoot) {
                val type = response.header("Content-Type").orEmpty()
                // A missing Content-Type passes, and so does any type containing "html", such as
                // application/xhtml+xml.
                if (type.isNotEmpty() && "html" !in type.lowercase()) {
                    throw IllegalStateException("This address is a file, not a folder listing.")
                }
            }
            // A missing body parses as an empty page. On the root that means the "no listing"
            // error below.
            val listing = parse(landedOn, response.body?.string().orEmpty())
            // A root page without a single folder or file link is not a listing.
            if (isRoot && listing.folders.isEmpty() && listing.files.isEmpty()) {
                throw IllegalStateException("No folder listing was found here. Use the address of an \"Index of\" page.")
            }
            return landedOn to listing
        }
    }

    /**
     * Pulls the page apart one link at a time. Folders are the links that sit
     * directly under this page's own folder *and end in a slash*; files are
     * the other links directly under it, each with the text that follows it on
     * its line. Links carrying a query (sort and view toggles) are skipped.
     */
    private fun parse(page: HttpUrl, html: String): Listing {
        var base = page.newBuilder().query(null).fragment(null).build()
        if (!base.encodedPath.endsWith("/")) base = base.resolve("./") ?: base
        val basePath = base.encodedPath

        // Keyed by address so a page that names the same link twice only
        // counts once. A file's row text — date, size and all — rides along.
        val folders = mutableMapOf<String, HttpUrl>()
        val files = mutableMapOf<String, Pair<HttpUrl, String>>()

        // Anchors are matched one line at a time, so a tag broken across lines is never seen.
        for (line in html.lineSequence()) {
            val anchors = anchor.findAll(line).toList()
            anchors.forEachIndexed { i, a ->
                val href = a.groupValues[2].trim().replace("&amp;", "&")
                if (href.isEmpty() || href.startsWith("?") || href.startsWith("#") ||
                    href.startsWith("javascript:", ignoreCase = true) ||
                    href.startsWith("mailto:", ignoreCase = true)
                ) return@forEachIndexed

                val resolved = base.resolve(href) ?: return@forEachIndexed
                val link = resolved.newBuilder().fragment(null).build()
                // A different port counts as a different site even on the same host.
                if (link.host != base.host || link.port != base.port) return@forEachIndexed
                if (link.query != null) return@forEachIndexed // sort/view toggles, search boxes

                val path = link.encodedPath
                // The second test drops a link to this very folder. Links above it, such as the
                // parent, fail the prefix test.
                if (!path.startsWith(basePath) || path.length <= basePath.length) return@forEachIndexed
                val segment = path.substring(basePath.length)

                if (path.endsWith("/")) {
                    // One segment only: "everything under here" is a link, not
                    // a row.
                    if (segment.trimEnd('/').contains('/')) return@forEachIndexed
                    folders.putIfAbsent(path, link)
                } else {
                    if (segment.contains('/')) return@forEachIndexed
                    // Everything between this link and the next is that file's row.
                    val next = anchors.getOrNull(i + 1)?.range?.first ?: line.length
                    // The row runs from just after the link's closing </a> (or the anchor's ">" when
                    // there is none before the next anchor) to the next anchor on the same line, or
                    // to the line's end, so the file name's digits are not read as its size or date.
                    val close = line.indexOf("</a>", a.range.last + 1, ignoreCase = true)
                    val row = line.substring(if (close in 0 until next) close + 4 else a.range.last + 1, next)
                        .replace(tag, " ").replace("&nbsp;", " ")
                    files.putIfAbsent(path, link to row)
                }
            }
        }
        return Listing(folders.values.toList(), files.values.toList())
    }

    // Listing dates show either as 2024-01-31 or as 31-Jan-2024; an unreadable one gives "".
    private fun dateIn(text: String): String {
        isoDate.find(text)?.let { match ->
            val (year, month, day) = match.destructured
            return runCatching {
                dateLabel(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("$year-$month-$day")!!.time)
            }.getOrDefault("")
        }
        textDate.find(text)?.let { match ->
            return runCatching {
                // Locale.US is needed so month names like "Jan" parse on a device set to another
                // language.
                dateLabel(SimpleDateFormat("d-MMM-yyyy", Locale.US).parse(match.value)!!.time)
            }.getOrDefault("")
        }
        return ""
    }

    // Size in bytes from a row, either with a K/M/G/T unit or as a plain byte count.
    private fun sizeIn(text: String): Long {
        // Dates and times carry digits that would otherwise read as a size.
        val cleaned = Regex("""\d{1,2}:\d{2}(:\d{2})?""")
            .replace(textDate.replace(isoDate.replace(text, " "), " "), " ")
        unitSize.find(cleaned)?.let { match ->
            val number = match.groupValues[1].toDoubleOrNull() ?: return 0L
            // K maps to 1, M to 2, G to 3 and T to 4. The pattern only admits those four letters,
            // so indexOf never returns -1 here.
            val power = "KMGT".indexOf(match.groupValues[2].uppercase()) + 1
            // Worked example: "1.5G" gives power 3, so 1.5 × 1024³ = 1610612736 bytes.
            return (number * Math.pow(1024.0, power.toDouble())).toLong()
        }
        // The fallback needs at least four digits, so a bare day or count such as "12" is not read
        // as a size. Nothing readable gives 0.
        return byteSize.find(cleaned)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
    }
}
