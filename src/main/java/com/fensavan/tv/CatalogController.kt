package com.fensavan.tv

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
 */
const val CATALOG_REFRESH_INTERVAL_MILLIS = 24L * 60L * 60L * 1000L

const val RECENT_GROUP = "Recent"

const val FAVORITES_GROUP = "Favorites"

const val ALL_GROUPS = "All groups"

internal class CatalogController(
    internal val context: Context,
    private val scope: CoroutineScope
) {
    internal val database = CatalogDatabase.get(context)

    var sources by mutableStateOf<List<CatalogSource>>(emptyList()); internal set
    var summaries by mutableStateOf<List<SourceSummary>>(emptyList()); private set
    var items by mutableStateOf<List<Channel>>(emptyList()); private set
    var groups by mutableStateOf<List<String>>(emptyList()); private set
    var loadingItems by mutableStateOf(false); private set
    var endReached by mutableStateOf(false); private set
    var syncing by mutableStateOf(false); private set
    var progress by mutableStateOf<String?>(null); private set   // live loading counter
    var message by mutableStateOf<String?>(null); internal set   // validation + error text
    var dataVersion by mutableIntStateOf(0); internal set        // bumped whenever cached data changes
    var loads by mutableStateOf<Map<String, SourceLoad>>(emptyMap()); internal set // sync progress for each source, keyed by source id
    var plan by mutableStateOf(PlanStore.load(context)); internal set // the app's plan, saved with PlanStore
    var browseHint by mutableStateOf<String?>(null)              // hint shown with the items list (loading or empty)
                    private set
    var vodProgress by mutableStateOf<String?>(null)
                    private set

    /** The query the items list is (or will be) showing. */
    internal data class Query(
        val section: String,
        val sourceIds: Set<String>,   // empty = every source
        val category: String,
        val search: String,
        val userState: CatalogUserState
    )

    private var query: Query? = null
    private var browseJob: Job? = null
    private var browseToken = 0       // bumped on every reload so stale pages never land
    /** Set once All groups has run out of downloaded sources and continues on the portal. */
    private var allGroupsInStalker = false

    // Paging state of a Stalker VOD portal: the next page to fetch and the total page count.
    private var vodNextPage = 1
    /**
     * Int.MAX_VALUE means the page count is still unknown; the first successful portal page
     * replaces it.
     */
    private var vodTotalPages = Int.MAX_VALUE

    internal var vodGroups: List<VodGroup> = emptyList()
    internal val stalkerCategories = HashMap<String, List<VodCategory>>()  // "sourceId|section" -> cached
    /**
     * Keys are "sourceId|section|categoryId", the same form nextUnloadedGroup checks.
     */
    internal val failedGroups = HashSet<String>()  // groups that failed to download this session; skipped afterwards

    /** One category row in the Movies/Series search scope, bound to its source. */
    internal data class VodGroup(
        val label: String,             // as shown & used as the `category` query value
        val source: CatalogSource,
        val categoryId: String,
        val name: String
    )

    companion object {
        private const val XTREAM_PARALLEL_GROUPS = 4 // live group downloads in flight at once
        private const val LIVE_PAGE = 200
        private const val ALL_GROUPS_PAGE = 60    // rows per All groups page
        private const val VOD_PARALLEL_PAGES = 3  // Stalker pages fetched at once
        private const val VOD_TARGET_ITEMS = 20   // titles to gather per portal load
        private const val VOD_MAX_ROUNDS = 8      // bound per load: rounds of page fetches
        const val SHELF_SIZE = 24          // titles per shelf

        /** Stores one batch of a load and publishes its progress (the body of loadSource's store). */
        internal fun storeLoadedBatch(
            controller: CatalogController, playlist: RemotePlaylist, generation: LoadGeneration,
            stored: Ref.IntRef, total: Ref.ObjectRef<*>, groupsDone: Ref.ObjectRef<*>,
            groupsTotal: Ref.ObjectRef<*>, lastPublish: Ref.LongRef, loaded: List<*>?,
        ): Unit = with(controller) {
            @Suppress("UNCHECKED_CAST") val batch = loaded.orEmpty() as List<Channel>
            database.insertBatch(playlist.id, generation.generation, batch)
            stored.element += batch.size
            loads = loads + (playlist.id to SourceLoad(stored.element, total.element as Int?, null,
                groupsDone.element as Int?, groupsTotal.element as Int?))
            progress = "Loading ${playlist.name}: ${"%,d".format(stored.element)} channels"
            // Summaries refresh at most every 1.5 s while a progressive load streams in.
            val now = System.currentTimeMillis()
            if (generation.progressive && now - lastPublish.element > 1500L) {
                lastPublish.element = now
                publishSummaries()
                // The visible list is bumped only while it holds fewer than 200 rows, one live
                // page.
                if (items.size < LIVE_PAGE) dataVersion++
            }
        }
    }

    /** Loads only the library index. Channel data is fetched a page at a time as the user browses. */
    fun loadLocalState() {
        // Deletes the legacy JSON catalog file.
        File(context.noBackupFilesDir, "channel-catalog.json").delete()
        sources = database.sources()
        publishSummaries()
    }

    /** Wipes every saved source and all cached channel data. */
    fun clear() {
        // Invalidates any browse job in flight so its pages don't land after the wipe.
        browseToken++
        database.clearAll()
        sources = emptyList(); summaries = emptyList(); items = emptyList(); groups = emptyList()
        message = null; progress = null; loads = emptyMap()
        stalkerCategories.clear()
        LastChannelStore.clear(context)
        PlanStore.save(context, null); plan = null
        dataVersion++
    }

    /** True when any source hasn't synced within the last day (or none has synced). */
    fun needsRefresh(): Boolean = database.oldestSavedAt()?.let {
        // When no source has a save time, a refresh is always due.
        System.currentTimeMillis() - it >= CATALOG_REFRESH_INTERVAL_MILLIS
    } ?: true

    fun clearMessage() { message = null }
    fun sourceConfig(sourceId: String) = database.sourceConfig(sourceId)
    fun guideSettings(sourceId: String) = database.guideSettings(sourceId)
    fun liveGuideChannels(sourceId: String) = database.liveGuideChannels(sourceId)

    /** Where to see this title's files, if it came in as a media folder or SMB server. */
    fun mediaAccess(channel: Channel): MediaAccess? {
        if (channel.section != "Media") return null
        val sourceId = channel.sourceId ?: return null
        val type = database.sources().firstOrNull { it.id == sourceId }?.type ?: return null
        val config = database.sourceConfig(sourceId) ?: return null
        return MediaScanner.access(type, config)
    }

    /** The channel's portal id, looked up in the cache when the row doesn't carry it. */
    fun portalChannelId(channel: Channel): String? =
        channel.portalChannelId ?: run {
            val sourceId = channel.sourceId ?: return null
            val command = channel.stalkerPlayback?.command ?: return null
            database.portalChannelId(sourceId, command)
        }

    /** Pulls fresh copies of the saved playlists/portals and rewrites the cache. */
    suspend fun refresh(session: RemoteSession, full: Boolean = true, onlySourceId: String? = null, onlyDue: Boolean = false) {
        // A refresh started while one is running returns at once.
        if (syncing) return
        syncing = true; message = null
        try {
            withContext(Dispatchers.IO) { syncAndLoad(session, onlySourceId, onlyDue, full) }
        } finally {
            // Finished entries are dropped, but failures stay so their errors stay visible.
            progress = null; syncing = false; loads = loads.filterValues { it.failure != null }
        }
    }

    /** Downloads one playlist/portal into a new load generation, committed only when it succeeds. */
    internal suspend fun loadSource(playlist: RemotePlaylist) {
        // Rows go into a new generation. commitLoad runs only when the whole load succeeds, and
        // any exception aborts that generation and is rethrown, so a failed sync leaves the
        // earlier data in place.
        val generation = database.beginLoad(playlist.id)
        val stored = Ref.IntRef()
        val total = Ref.ObjectRef<Int?>()
        val groupsDone = Ref.ObjectRef<Int?>()
        val groupsTotal = Ref.ObjectRef<Int?>()
        val lastPublish = Ref.LongRef()
        val store: (List<Channel>) -> Unit =
            LoadedBatchStore(this, playlist, generation, stored, total, groupsDone, groupsTotal, lastPublish)::invoke

        // Live categories of an Xtream server, XTREAM_PARALLEL_GROUPS at a time.
        suspend fun loadXtream(config: XtreamConfig, viaXtream: Boolean) {
            val account = XtreamClient.account(config)
            database.setSourceMeta(playlist.id, JSONObject()
                .put("expiresAt", account.expiresAt ?: 0L)
                .put("maxConnections", account.maxConnections ?: 0)
                .apply { if (viaXtream) put("viaXtream", true) })
            val categories = XtreamClient.categories(config, "Live TV")
            groupsTotal.element = categories.size
            groupsDone.element = 0
            var failed = 0
            // Categories download in rounds of four, and each round waits for all its members. For
            // example, 10 categories run as 4, 4 and 2.
            for (chunk in categories.chunked(XTREAM_PARALLEL_GROUPS)) {
                val results = coroutineScope {
                    chunk.map { category ->
                        async(Dispatchers.IO) { retrying { XtreamClient.liveChannels(config, category, account.format) } }
                    }.awaitAll()
                }
                for (result in results) {
                    // Non-null here because groupsDone was set to 0 above.
                    groupsDone.element = groupsDone.element!! + 1
                    result.onSuccess { store(it) }
                    // A failed category still calls store so the groupsDone progress is published.
                    result.onFailure { failed++; store(emptyList()) }
                }
            }
            // The load fails only if every live category failed; a server with no categories
            // passes.
            check(categories.isEmpty() || failed != categories.size) { "The server did not return any live channels." }
        }

        try {
            when (playlist.sourceType) {
                "stalker" -> StalkerPortalClient.streamLiveChannels(StalkerSourceConfig.from(playlist.config), store)
                "xtream" -> loadXtream(XtreamConfig.from(playlist.config), false)
                "m3u" -> {
                    val url = playlist.config.getString("url")
                    val xtream = XtreamConfig.fromPlaylistUrl(url)
                    // If the M3U download fails, the load falls back to the Xtream API when the
                    // link parses as Xtream; otherwise the error propagates.
                    val meta = try {
                        downloadM3u(url, { total.element = it }, store)
                    } catch (e: Exception) {
                        if (xtream == null) throw e
                        Log.w("FensavanCatalog", "M3U download failed (${e.message}); loading through the Xtream API")
                        null
                    }
                    // An M3U that stored no rows also falls back to Xtream when it can. Here
                    // xtream is non-null: meta is null only after a caught error with xtream
                    // present, and a zero count reaches the else branch only when xtream exists.
                    if (meta != null && (stored.element > 0 || xtream == null)) {
                        database.setSourceMeta(playlist.id, meta)
                    } else {
                        loadXtream(xtream!!, true)
                    }
                }
                "folder", "smb" -> {
                    var scan = ScanProgress(0, 1, 0)
                    val videos = MediaScanner.scan(playlist.sourceType, playlist.config, playlist.name, { latest ->
                        scan = latest
                        loads = loads + (playlist.id to SourceLoad(latest.videos, null, null,
                            latest.foldersDone, latest.foldersFound, "folders"))
                        progress = "Scanning ${playlist.name}: ${"%,d".format(latest.videos)} video" +
                            (if (latest.videos == 1) "" else "s") + " in ${"%,d".format(latest.foldersDone)} folder" +
                            (if (latest.foldersDone != 1) "s" else "")
                    }, { batch ->
                        store(batch)
                        loads = loads + (playlist.id to SourceLoad(scan.videos, null, null,
                            scan.foldersDone, scan.foldersFound, "folders"))
                    })
                    // Finding no videos fails the load, so its generation is aborted.
                    check(videos != 0) { "No videos were found in this folder or the folders inside it." }
                }
                else -> error("Unsupported source type: ${playlist.sourceType}")
            }
            database.commitLoad(playlist.id, generation.generation)
        } catch (e: Exception) {
            database.abortLoad(playlist.id, generation)
            throw e
        }
    }

    /** Runs [block] up to [attempts] times, waiting a little longer after each failure. */
    internal fun <T> retrying(attempts: Int = 3, block: () -> T): Result<T> {
        var last: Exception? = null
        var attempt = 0
        while (attempt < attempts) {
            try {
                return Result.success(block())
            } catch (e: Exception) {
                last = e
                attempt++
                Thread.sleep(attempt * 500L)
            }
        }
        return Result.failure(last!!)
    }

    /** The type=m3u_plus form of a get.php link that asks for type=m3u; null when it doesn't apply. */
    private fun richerM3uUrl(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (!(uri.path ?: "").endsWith("get.php", ignoreCase = true)) return null
        // The lookahead matches only a whole type=m3u value, so type=m3u_plus or type=m3u8 is left
        // alone. For example, ?type=m3u&output=ts becomes ?type=m3u_plus&output=ts.
        val plain = Regex("([?&])type=m3u(?=&|$)")
        return if (plain.containsMatchIn(url)) plain.replace(url, "$1type=m3u_plus") else null
    }

    private fun fetchText(url: String): String {
        val connection = URL(url).openConnection()
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        // Non-HTTP connections have no status code and skip this check.
        val code = (connection as? HttpURLConnection)?.responseCode
        if (code != null && code !in 200..299) error("The server answered $code for this playlist link.")
        // The whole body is read into memory as UTF-8.
        return connection.getInputStream().bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /** Downloads and stores an M3U playlist; returns its guide metadata. */
    private fun downloadM3u(url: String, onTotal: (Int) -> Unit, store: (List<Channel>) -> Unit): JSONObject {
        // The richer link is used only if it loads and contains #EXTINF. Otherwise the plain link
        // is fetched, and its errors propagate.
        val text = richerM3uUrl(url)?.let { richer ->
            runCatching { fetchText(richer) }.getOrNull()?.takeIf { it.contains("#EXTINF") }
        } ?: fetchText(url)
        val channels = M3uParser.classify(M3uParser.parse(text))
        onTotal(channels.size)
        // Stored in batches of 500. For example, 1,234 channels go in as 500, 500 and 234.
        channels.chunked(500).forEach(store)
        // Only the first five lines are searched for the #EXTM3U header; without one, no guide
        // URLs are found.
        val header = text.lineSequence().take(5)
            .firstOrNull { it.trimStart().startsWith("#EXTM3U", ignoreCase = true) } ?: ""
        // Both attribute names are read and merged, without duplicates. The leading start-or-space
        // keeps a longer attribute name that ends the same way from matching.
        val guideUrls = listOf("x-tvg-url", "url-tvg").flatMap { attribute ->
            GuideSettings.urls(Regex("(?:^|\\s)$attribute=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                .find(header)?.groupValues?.get(1))
        }.distinct()
        val (shift, channelShifts) = M3uParser.guideShifts(text)
        return JSONObject().put("guideUrls", guideUrls.joinToString(",")).apply {
            // A zero shift is left out of the metadata.
            if (shift != 0) put("guideShiftMinutes", shift)
            if (channelShifts.isNotEmpty()) put("channelShifts", JSONObject(channelShifts))
        }
    }

    internal fun publishSummaries() {
        summaries = database.sources().map { source ->
            val section = if (isMediaSource(source.type)) "Media" else "Live TV"
            SourceSummary(source, database.count(section, setOf(source.id)), database.groups(section, setOf(source.id)).size)
        }
    }

    /** Reloads the items list for the given filters, first page first. Safe to call on every
     *  filter change: in-flight work is cancelled and stale pages are discarded. */
    fun reload(section: String, sourceIds: Set<String>, category: String, search: String, userState: CatalogUserState) {
        browseJob?.cancel()
        // Results of earlier jobs carry an older token and are dropped.
        val token = ++browseToken
        query = Query(section, sourceIds, category, search.trim(), userState)
        items = emptyList(); endReached = false; browseHint = null
        loadingItems = true
        browseJob = scope.launch {
            try {
                loadGroups(token)
                loadMoreInternal(token, reset = true)
            } finally {
                // Only the current job clears the flag, so a cancelled job can't hide the spinner
                // of a newer reload.
                if (token == browseToken) loadingItems = false
            }
        }
    }

    /** Appends the next page of the current view. No-op while loading or at the end. */
    fun loadMore() {
        if (loadingItems || endReached || query == null) return
        // The token is read, not bumped, so a reload that starts meanwhile makes this page stale.
        val token = browseToken
        loadingItems = true
        browseJob = scope.launch {
            try { loadMoreInternal(token, reset = false) } finally {
                if (token == browseToken) loadingItems = false
            }
        }
    }

    /** Sources matching the filter and the section (media sources for Media, the rest otherwise). */
    internal fun vodSources(sourceIds: Set<String>, section: String): List<CatalogSource> =
        sources.filter {
            (sourceIds.isEmpty() || it.id in sourceIds) && isMediaSource(it.type) == (section == "Media")
        }

    private suspend fun loadGroups(token: Int) {
        val query = query ?: return
        val result = withContext(Dispatchers.IO) {
            // Live TV leaves vodGroups as it was.
            if (query.section == "Live TV") return@withContext database.groups("Live TV", query.sourceIds).map { it.name }
            val candidates = vodSources(query.sourceIds, query.section)
            val found = ArrayList<VodGroup>()
            for (source in candidates) {
                val config = database.sourceConfig(source.id) ?: continue
                val categories: List<Pair<String, String>> = when (source.type) {
                    "stalker" -> {
                        val portal = StalkerSourceConfig.from(config) ?: continue
                        val fetched = runCatching { StalkerPortalClient.vodCategories(portal, query.section) }
                            .getOrNull().orEmpty()
                        // The portal category list is cached for shelf and loadStalkerPage labels.
                        // If the request fails, an empty list is cached.
                        stalkerCategories["${source.id}|${query.section}"] = fetched
                        fetched.map { it.id to it.title }
                    }
                    "xtream" -> (database.cachedCategories(source.id, query.section)?.map { it.first }
                        ?: runCatching { XtreamClient.categories(XtreamConfig.from(config), query.section) }
                            .getOrNull().orEmpty())
                        .map { it.id to it.name }
                    else -> database.groups(query.section, setOf(source.id)).map { it.name to it.name }
                }
                for ((id, name) in categories) {
                    // With more than one source, labels get a "Source · Category" prefix;
                    // similar() matches on that " · " suffix.
                    found += VodGroup(if (candidates.size > 1) "${source.name} · $name" else name, source, id, name)
                }
            }
            // A reload that was overtaken leaves the newer reload's groups in place.
            if (token == browseToken) vodGroups = found
            found.map { it.label }
        }
        if (token == browseToken) groups = result
    }

    private suspend fun loadMoreInternal(token: Int, reset: Boolean) {
        val query = query ?: return
        // Favorites and Recent are complete lists: there is no paging, and search filters titles
        // without regard to case.
        if (query.category == FAVORITES_GROUP || query.category == RECENT_GROUP) {
            val source = if (query.category == FAVORITES_GROUP) {
                CatalogUserStateStore.favorites(query.userState, query.section, query.sourceIds)
            } else {
                CatalogUserStateStore.recent(query.userState, query.section, query.sourceIds)
            }
            val list = source.filter { query.search.isEmpty() || it.title.contains(query.search, true) }
            if (token == browseToken) { items = list; endReached = true }
            return
        }
        // Live TV pages straight out of the database; the other sections go through the VOD paths.
        if (query.section != "Live TV") { loadVodPage(token, query, reset); return }
        val offset = if (reset) 0 else items.size
        val category = query.category
        val page = withContext(Dispatchers.IO) {
            database.page("Live TV", query.sourceIds, if (category == ALL_GROUPS) null else category,
                query.search, LIVE_PAGE, offset)
        }
        if (token != browseToken) return
        items = items + page
        // A short page ends the list, so a row count that is an exact multiple of 200 costs one
        // more empty fetch.
        endReached = page.size < LIVE_PAGE
    }

    private suspend fun loadVodPage(token: Int, query: Query, reset: Boolean) {
        val candidates = vodSources(query.sourceIds, query.section)
        // Groups are matched by label; an unmatched category such as All groups goes to
        // loadAllGroups.
        val group = vodGroups.firstOrNull { it.label == query.category }
        if (candidates.isEmpty()) { finishEmpty(token, "No ${query.section.lowercase()} in your sources."); return }
        when {
            // A paged Stalker portal: pull pages off the portal, in parallel, until the list
            // has a screen's worth of titles.
            group != null && group.source.type == "stalker" ->
                loadStalkerPage(token, query, group.source, group.categoryId, reset)
            // A downloaded list (M3U file or media folder): its rows are already on disk.
            group != null && (group.source.type == "m3u" || isMediaSource(group.source.type)) -> {
                val offset = if (reset) 0 else items.size
                val page = withContext(Dispatchers.IO) {
                    database.page(query.section, setOf(group.source.id), group.name, query.search, LIVE_PAGE, offset)
                }
                if (token != browseToken) return
                browseHint = if (reset && page.isEmpty()) "No ${query.section.lowercase()} in ${group.name}." else null
                items = items + page
                endReached = page.size < LIVE_PAGE
            }
            // One provider category: pull that single group onto disk, then page it through.
            group != null ->
                loadXtreamGroup(token, query, group, reset)
            // All groups: page what is on disk, pulling uncached provider groups one at a time
            // until a page's worth has accumulated.
            else -> loadAllGroups(token, query, candidates, reset)
        }
    }

    private suspend fun loadAllGroups(token: Int, query: Query, vod: List<CatalogSource>, reset: Boolean) {
        val xtream = vod.filter { it.type == "xtream" }
        // Xtream sources count among the bundled sources too.
        val bundled = vod.filter { it.type == "xtream" || it.type == "m3u" || isMediaSource(it.type) }
        val stalker = vod.firstOrNull { it.type == "stalker" }
        // Only a fresh reload returns All groups to its downloaded-source phase.
        if (reset) allGroupsInStalker = false
        if (bundled.isNotEmpty() && !allGroupsInStalker) {
            val seen = bundled.map { it.id }.toSet()
            val offset = if (reset) 0 else items.size
            val page = ArrayList<Channel>()
            // Fills one page from disk and downloads provider groups in between. For example, if
            // 25 rows are on disk, the first query gets 25. Once the next group is stored, the
            // query asks for the remaining 35 at offset + 25.
            while (page.size < ALL_GROUPS_PAGE) {
                page += withContext(Dispatchers.IO) {
                    database.page(query.section, seen, null, query.search, ALL_GROUPS_PAGE - page.size, offset + page.size)
                }
                if (page.size >= ALL_GROUPS_PAGE) break
                val next = withContext(Dispatchers.IO) { nextUnloadedGroup(xtream, query.section) }
                    ?: break // this round of sources is exhausted
                if (token != browseToken) return
                if (items.isEmpty() && page.isEmpty()) {
                    browseHint = "Loading ${next.second.name} from ${next.first.name}…"
                }
                withContext(Dispatchers.IO) {
                    val (source, category) = next
                    retrying {
                        val config = XtreamConfig.from(database.sourceConfig(source.id) ?: error("Source not found."))
                        val fetched = if (query.section == "Movies") XtreamClient.movies(config, category)
                            else XtreamClient.series(config, category)
                        database.storeCategoryItems(source.id, query.section, category, fetched)
                    }.onFailure { failedGroups += "${source.id}|${query.section}|${category.id}" }
                }
            }
            if (token != browseToken) return
            browseHint = null
            items = items + page
            // A full page ends this call; the next loadMore goes on from disk at items.size.
            if (page.size >= ALL_GROUPS_PAGE) return // a full page
            // Downloaded sources are exhausted: continue on the portal if there is one.
            if (stalker != null) {
                allGroupsInStalker = true
                vodNextPage = 1
                vodTotalPages = Int.MAX_VALUE
            } else {
                endReached = true
                if (items.isEmpty()) browseHint = "No ${query.section.lowercase()} found."
                return
            }
        }
        // Reached when nothing is downloadable or the portal phase is already running.
        if (stalker == null) {
            finishEmpty(token, "No ${query.section.lowercase()} found."); return
        }
        // The downloaded groups already drew this round's items, so the portal pages continue
        // instead of starting over. With no downloaded sources, a reset starts at page 1.
        loadStalkerPage(token, query, stalker, "*", reset = reset && bundled.isEmpty(),
            continueRun = bundled.isNotEmpty())
    }

    /**
     * The first provider category that is neither on disk nor failed this session, with its source;
     * null once there is none. Category lists missing from the cache are fetched and saved.
     */
    internal fun nextUnloadedGroup(xtream: List<CatalogSource>, section: String): Pair<CatalogSource, XtreamCategory>? {
        for (source in xtream) {
            // A freshly fetched category list is saved, with every category marked not loaded.
            val categories = database.cachedCategories(source.id, section) ?: run {
                val config = database.sourceConfig(source.id) ?: return@run null
                runCatching { XtreamClient.categories(XtreamConfig.from(config), section) }.getOrNull()
                    ?.also { database.saveCategories(source.id, section, it) }
                    ?.map { it to false }
            } ?: continue
            val next = categories.firstOrNull { (category, loaded) ->
                !loaded && "${source.id}|$section|${category.id}" !in failedGroups
            }
            if (next != null) return source to next.first
        }
        return null
    }

    /** One category's preview for a shelf: cached items if any, else a bounded download or portal page. */
    suspend fun shelf(label: String, limit: Int = SHELF_SIZE): List<Channel> {
        val query = query ?: return emptyList()
        // Favorites and Recent shelves ignore the search text.
        if (label == FAVORITES_GROUP) return CatalogUserStateStore.favorites(query.userState, query.section, query.sourceIds).take(limit)
        if (label == RECENT_GROUP) return CatalogUserStateStore.recent(query.userState, query.section, query.sourceIds).take(limit)
        val group = vodGroups.firstOrNull { it.label == label } ?: return emptyList()
        return withContext(Dispatchers.IO) {
            val sourceConfig = database.sourceConfig(group.source.id) ?: return@withContext emptyList()
            val vod = group.source.type != "m3u" && !isMediaSource(group.source.type)
            if (vod && group.source.type == "stalker") {
                val categories = stalkerCategories["${group.source.id}|${query.section}"].orEmpty()
                val labels = LinkedHashMap<String, String>().apply { categories.forEach { put(it.id, it.title) } }
                // Only portal page 1 is read, with no search, and then filtered to the section, so
                // a shelf can hold fewer than limit.
                StalkerPortalClient.vodPage(StalkerSourceConfig.from(sourceConfig), group.categoryId, 1, "", labels, query.section).items
                    .filter { it.section == query.section }
                    .map { it.copy(sourceId = group.source.id, sourceName = group.source.name) }
                    .take(limit)
            } else {
                if (vod) {
                    val category = XtreamCategory(group.categoryId, group.name)
                    // A category missing from the cache counts as not downloaded.
                    if (database.cachedCategories(group.source.id, query.section)
                            ?.firstOrNull { it.first.id == group.categoryId }?.second != true) {
                        val config = XtreamConfig.from(sourceConfig)
                        val fetched = if (query.section == "Movies") XtreamClient.movies(config, category)
                            else XtreamClient.series(config, category)
                        database.storeCategoryItems(group.source.id, query.section, category, fetched)
                    }
                }
                database.page(query.section, setOf(group.source.id), group.name, "", limit, 0)
            }
        }
    }

    /** Titles from the same group as [channel], without the channel itself. */
    suspend fun similar(channel: Channel): List<Channel> {
        // Matches a plain label or a source-prefixed one; the first match wins when sources share
        // a category name.
        val group = groups.firstOrNull { it == channel.category || it.endsWith(" · ${channel.category}") }
            ?: return emptyList()
        return shelf(group).filter { it.key() != channel.key() }
    }

    private fun finishEmpty(token: Int, hint: String) {
        if (token != browseToken) return
        items = emptyList(); endReached = true; browseHint = hint
    }

    /** Downloads (if needed) and steps through one provider category, page by page. */
    private suspend fun loadXtreamGroup(token: Int, query: Query, group: VodGroup, reset: Boolean) {
        val category = XtreamCategory(group.categoryId, group.name)
        // Only the first entry into a group hits the network; everything after pages off disk.
        if (reset) {
            val cached = withContext(Dispatchers.IO) {
                database.cachedCategories(group.source.id, query.section)
                    ?.firstOrNull { it.first.id == group.categoryId }?.second == true
            }
            if (!cached) {
                if (token == browseToken) browseHint = "Downloading ${group.name} from ${group.source.name}. " +
                    "Large groups can take a minute; it's saved for next time."
                val fetched = withContext(Dispatchers.IO) {
                    retrying {
                        val config = XtreamConfig.from(database.sourceConfig(group.source.id) ?: error("Source not found."))
                        val list = if (query.section == "Movies") XtreamClient.movies(config, category)
                            else XtreamClient.series(config, category)
                        database.storeCategoryItems(group.source.id, query.section, category, list)
                    }
                }
                if (token != browseToken) return
                // A failed download ends the list with the error as its hint.
                fetched.exceptionOrNull()?.let { error ->
                    finishEmpty(token, "Couldn't load ${group.name}: ${error.message ?: "the server did not respond"}. Try again later.")
                    return
                }
            }
        }
        val offset = if (reset) 0 else items.size
        val page = withContext(Dispatchers.IO) {
            database.page(query.section, setOf(group.source.id), group.name, query.search, LIVE_PAGE, offset)
        }
        if (token != browseToken) return
        browseHint = if (reset && page.isEmpty()) "No ${query.section.lowercase()} in ${group.name}." else null
        items = items + page
        endReached = page.size < LIVE_PAGE
    }

    /**
     * Pulls portal pages until this source has [VOD_TARGET_ITEMS] more titles, the catalogue
     * ends or [VOD_MAX_ROUNDS] rounds have run, then appends once. Each round fetches
     * [VOD_PARALLEL_PAGES] pages at once.
     */
    private suspend fun loadStalkerPage(
        token: Int,
        query: Query,
        source: CatalogSource,
        categoryId: String,
        reset: Boolean,
        continueRun: Boolean = false
    ) {
        val sourceConfig = database.sourceConfig(source.id) ?: run { finishEmpty(token, "Source not found."); return }
        val config = StalkerSourceConfig.from(sourceConfig) ?: run { finishEmpty(token, "Source not found."); return }
        // With continueRun, the page cursor keeps the value loadAllGroups set when it moved on to
        // the portal.
        if (reset && !continueRun) { vodNextPage = 1; vodTotalPages = Int.MAX_VALUE }
        val categories = stalkerCategories["${source.id}|${query.section}"].orEmpty()
        val labels = LinkedHashMap<String, String>().apply { categories.forEach { put(it.id, it.title) } }
        val fetched = ArrayList<Channel>()
        var failure: Throwable? = null
        var rounds = 0
        // Each round fetches up to VOD_PARALLEL_PAGES portal pages at once. Rounds continue until
        // at least VOD_TARGET_ITEMS titles are gathered, the last page is passed, or
        // VOD_MAX_ROUNDS rounds have run, so one call fetches at most 8 × 3 = 24 pages.
        while (fetched.size < VOD_TARGET_ITEMS && vodNextPage <= vodTotalPages && rounds < VOD_MAX_ROUNDS) {
            val pages = (vodNextPage until vodNextPage + VOD_PARALLEL_PAGES).filter { it <= vodTotalPages }
            val results = coroutineScope {
                pages.map { p ->
                    async(Dispatchers.IO) {
                        runCatching {
                            StalkerPortalClient.vodPage(config, categoryId, p, query.search, labels, query.section)
                        }
                    }
                }.awaitAll()
            }
            rounds++
            if (token != browseToken) return
            // The cursor moves past the whole round even if some of its pages failed, so failed
            // pages are not requested again in this run.
            vodNextPage = pages.last() + 1
            for (result in results) {
                result.onSuccess { portalPage ->
                    if (vodTotalPages == Int.MAX_VALUE) {
                        // The page count is worked out once per run. For example, 95 items at 14
                        // per page gives ceil(6.79) = 7 pages. A total of 0 still counts as 1
                        // page.
                        vodTotalPages = ceil(portalPage.totalItems.toDouble() / portalPage.pageSize)
                            .toInt().coerceAtLeast(1)
                    }
                    fetched += portalPage.items.filter { it.section == query.section }
                }
                result.onFailure { failure = it }
            }
            // Stop when every page in the round failed; if only some failed, the loop keeps going.
            if (results.none { it.isSuccess }) break
        }
        if (token != browseToken) return
        // Never show the same title twice.
        val existing = if (reset) emptyList() else items
        val have = existing.map { it.key() }.toHashSet()
        // have.add is false for a key already seen, so this drops titles already in the list and
        // repeats within this batch.
        val fresh = fetched
            .map { it.copy(sourceId = source.id, sourceName = source.name) }
            .filter { have.add(it.key()) }
        items = existing + fresh
        // The list also ends when the portal returned nothing and at least one page failed, so
        // loadMore doesn't keep calling a portal that isn't answering.
        endReached = vodNextPage > vodTotalPages || (failure != null && fetched.isEmpty())
        // The error is shown only when no titles came back; a partial result is appended without a
        // message.
        if (fetched.isEmpty()) failure?.let { message = it.message ?: "The portal did not respond." }
    }
}
