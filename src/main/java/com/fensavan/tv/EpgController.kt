/*
 * Keeps each Live TV channel's programme schedule in memory, keyed by source and channel, and
 * bumps version whenever cached schedules change. Schedules for XMLTV sources are read from the
 * local guide database, and schedules for Xtream and Stalker sources come from their short or full
 * EPG calls. request fills the short window and requestFull fills the long view. Both stamp their
 * throttle maps on the calling thread and do the work on Dispatchers.IO, and results are written
 * back on Dispatchers.Main. XMLTV downloads run one source at a time from a queue, and after a
 * successful import every channel already seen from that source is requested again.
 */
package com.fensavan.tv

import android.os.Process
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the programme guide: where each channel's guide comes from, the
 * in-memory schedules, refreshes and XMLTV imports. Schedules honour the
 * source's and the channel's time shift.
 *
 * Guide sources, in order of preference:
 *  1. the source's XMLTV guide, if URLs are configured,
 *  2. Xtream short EPG, when the source is an Xtream source,
 *  3. Stalker portal short EPG for portal sources.
 */
internal class EpgController(
    private val scope: CoroutineScope,
    private val guides: GuideDatabase,
    private val catalog: CatalogController
) {
    /**
     * kindOf checks XMLTV URLs first, so a source with URLs counts as Xmltv whatever its type is.
     */
    private enum class Kind { Xmltv, Xtream, Portal, None }

    /**
     * Holds the short window from request, keyed by cacheKey and already time-shifted.
     */
    private val programmes = HashMap<String, List<Programme>>()
    var version by mutableIntStateOf(0) // bumped whenever cached schedules change, so guide UIs recompose
        private set

    /**
     * Holds the time at which request last scheduled each key. It is set before the fetch runs,
     * and a failed short fetch does not clear it, so that channel is not retried until REFRESH_MS
     * has passed.
     */
    internal val fetchedAt = HashMap<String, Long>()
    /**
     * Holds the long schedules from requestFull, which fullSchedule prefers over the short ones.
     */
    internal val full = HashMap<String, List<Programme>>()
    internal val fullFetchedAt = HashMap<String, Long>()

    /** Every channel requested this session, so an import can re-request
     *  their schedules right away instead of waiting for the next request. */
    internal val known = HashMap<String, Channel>()
    /**
     * Does the same job as known for channels passed to requestFull, so an import can refresh
     * their long view too.
     */
    internal val knownFull = HashMap<String, Channel>()

    /**
     * Caches guide settings per source. getOrPut treats a stored null as absent, so a source
     * without settings is asked for them again on every lookup.
     */
    private val settings = HashMap<String, GuideSettings?>()
    private var importJob: Job? = null
    /**
     * Keeps sources waiting for an import check in FIFO order, with a source queued twice kept
     * only once.
     */
    private val importQueue = LinkedHashSet<String>()
    private var iconJob: Job? = null

    /**
     * Lets only one request call run its Xtream and portal network phase at a time.
     */
    internal val mutex = Mutex()

    private fun kindOf(channel: Channel): Kind {
        val sourceId = channel.sourceId ?: return Kind.None
        val guideSettings = settings.getOrPut(sourceId) { catalog.guideSettings(sourceId) } ?: return Kind.None
        return when {
            guideSettings.xmltvUrls.isNotEmpty() -> Kind.Xmltv
            guideSettings.type == "xtream" -> Kind.Xtream
            guideSettings.type == "stalker" -> Kind.Portal
            else -> Kind.None
        }
    }

    /**
     * The "sourceId|" prefix is what refreshSource and reapply match on. For example, source "a"
     * and channel key "x" give "a|x".
     */
    internal fun cacheKey(channel: Channel): String = "${channel.sourceId}|${EpgKeys.channelKey(channel)}"

    /**
     * Adds the channel's own shift to the source-wide shift. For example, 60 per channel and -30
     * for the source give 30 minutes. A channel with no source gets 0.
     */
    private fun shiftMinutes(channel: Channel): Int {
        val sourceId = channel.sourceId ?: return 0
        val perChannel = settings.getOrPut(sourceId) { catalog.guideSettings(sourceId) }?.shiftFor(EpgKeys.channelKey(channel)) ?: 0
        return perChannel + GuideTime.sourceShiftMinutes(sourceId)
    }

    /**
     * Drops programmes that have already ended. nowAndNext then takes the first matches, so its
     * answer depends on the order of the cached list.
     */
    fun schedule(channel: Channel?, now: Long = System.currentTimeMillis()): List<Programme> =
        (channel?.let { programmes[cacheKey(it)] } ?: emptyList()).filter { it.end > now }

    fun nowAndNext(channel: Channel?, now: Long = System.currentTimeMillis()): Pair<Programme?, Programme?> {
        val programmes = schedule(channel, now)
        return programmes.firstOrNull { it.start <= now } to programmes.firstOrNull { it.start > now }
    }

    /**
     * Falls back to the short window when no long view is cached yet. Unlike schedule, ended
     * programmes are not filtered out here.
     */
    fun fullSchedule(channel: Channel?): List<Programme> =
        channel?.let { full[cacheKey(it)] ?: programmes[cacheKey(it)] } ?: emptyList()

    /**
     * Portal and None sources have no full guide here, so they go through request instead. The
     * stamp at fullFetchedAt is removed on failure, so the next call retries straight away.
     */
    fun requestFull(channel: Channel) {
        if (channel.section != "Live TV" || channel.sourceId == null) return
        val key = cacheKey(channel)
        val now = System.currentTimeMillis()
        if (now - (fullFetchedAt[key] ?: 0L) < REFRESH_MS) return

        val kind = kindOf(channel)
        if (kind == Kind.Portal || kind == Kind.None) {
            request(listOf(channel))
            return
        }
        fullFetchedAt[key] = now
        knownFull[key] = channel
        val shift = shiftMinutes(channel)
        scope.launch(Dispatchers.IO) {
            runCatching {
                val raw = when (kind) {
                    // The XMLTV query starts 12 hours back and has no upper bound.
                    Kind.Xmltv -> guides.programmes(channel.sourceId, EpgKeys.channelKey(channel), now - FULL_BACK_MS, Long.MAX_VALUE)
                    else -> xtream(channel)?.let { (config, streamId) -> XtreamClient.fullEpg(config, streamId) } ?: emptyList()
                }
                // The filter runs after shifting, so it keeps programmes whose shifted end falls
                // within the last FULL_BACK_MS.
                val found = raw.shiftedBy(shift).filter { it.end > now - FULL_BACK_MS }
                withContext(Dispatchers.Main) {
                    full[key] = found
                    version++
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) { fullFetchedAt.remove(key) }
                Log.w(TAG, "Guide failed for ${channel.title}: ${error.message}")
            }
        }
    }

    /** Keep current schedules fresh for the given Live TV channels. */
    fun request(channels: List<Channel>) {
        val now = System.currentTimeMillis()
        // Channels are deduplicated by key before the throttle check, so repeated channels in one
        // call cost a single fetch.
        val due = channels
            .filter { it.section == "Live TV" && it.sourceId != null }
            .distinctBy { cacheKey(it) }
            .filter { now - (fetchedAt[cacheKey(it)] ?: 0L) > REFRESH_MS }
        if (due.isEmpty()) return

        // Xtream and portal probes are capped per call; the rest is left for
        // later requests, and the refresh interval keeps channels that were
        // just covered from being fetched again.
        val byKind = due.groupBy { kindOf(it) }
        val xmltv = byKind[Kind.Xmltv].orEmpty()
        // Xtream and portal channels beyond the caps get no fetchedAt stamp, so a later call can
        // still pick them up.
        val xtream = byKind[Kind.Xtream].orEmpty().take(XTREAM_LIMIT)
        val portal = byKind[Kind.Portal].orEmpty().take(PORTAL_LIMIT)
        val settled = byKind[Kind.None].orEmpty()

        (settled + xmltv + xtream + portal).forEach {
            fetchedAt[cacheKey(it)] = now
            known[cacheKey(it)] = it
        }
        xmltv.mapNotNull { it.sourceId }.distinct().forEach(::importIfDue)

        // Shifts are computed here, before the launch, so the background coroutine never reads the
        // settings cache.
        val shifts = (xmltv + xtream + portal).associate { cacheKey(it) to shiftMinutes(it) }
        scope.launch(Dispatchers.IO) {
            if (xmltv.isNotEmpty()) {
                val found = HashMap<String, List<Programme>>()
                xmltv.forEach { channel ->
                    val shift = shifts[cacheKey(channel)] ?: 0
                    // The query bounds move back by the shift to offset the shiftedBy that
                    // follows. With a shift of 30, the query runs from now − 90 min to now + 11.5
                    // h.
                    val from = now - 60 * 60_000L - shift * 60_000L
                    found[cacheKey(channel)] = guides
                        .programmes(channel.sourceId!!, EpgKeys.channelKey(channel), from, from + 13 * 60 * 60_000L)
                        .shiftedBy(shift)
                }
                // All XMLTV channels from this call are published together in one version bump.
                publish(found)
            }
            // Xtream short EPGs are fetched XTREAM_PARALLEL at a time and each
            // chunk is published as a single batch.
            mutex.withLock {
                // coroutineScope waits for every async fetch to finish before the portal loop runs
                // and before the lock is released.
                coroutineScope {
                    xtream.chunked(XTREAM_PARALLEL).forEach { chunk ->
                        val fetched = chunk.map { channel -> async {
                            // Each channel catches its own failure, so one bad fetch does not
                            // cancel the other fetches in the chunk. When no Xtream config or
                            // stream id is found, an empty list is published, which replaces any
                            // older schedule.
                            cacheKey(channel) to runCatching {
                                (xtream(channel)?.let { (config, id) -> XtreamClient.shortEpg(config, id, SHORT_LIMIT) }
                                    ?: emptyList())
                                    .shiftedBy(shifts[cacheKey(channel)] ?: 0)
                            }.onFailure {
                                Log.w(TAG, "Guide failed for ${channel.title}: ${it.message}")
                            }.getOrNull()
                        } }.awaitAll()
                        // A failed channel gives null and is left out of the batch, so its
                        // previous cached schedule stays in place.
                        publish(fetched.filter { it.second != null }.associate { it.first to it.second!! })
                    }
                }
                // Portal channels are fetched one after another, and each one publishes its own
                // result.
                portal.forEach {
                    runCatching { fetchFromPortal(it, shifts[cacheKey(it)] ?: 0) }
                        .onFailure { error -> Log.w(TAG, "Portal guide failed for ${it.title}: ${error.message}") }
                }
            }
        }
    }

    /**
     * An empty map is skipped so it causes no needless recomposition. The write happens on Main,
     * where the caches are read.
     */
    private suspend fun publish(found: Map<String, List<Programme>>) {
        if (found.isEmpty()) return
        withContext(Dispatchers.Main) {
            programmes.putAll(found)
            version++
        }
    }

    /**
     * Returns null when the source, its config or the stream id is missing.
     */
    private fun xtream(channel: Channel): Pair<XtreamConfig, String>? {
        val sourceId = channel.sourceId ?: return null
        val config = XtreamConfig.from(catalog.sourceConfig(sourceId) ?: return null) ?: return null
        val streamId = XtreamClient.liveStreamId(channel) ?: return null
        return config to streamId
    }

    /**
     * Returns without publishing when the channel has no portal id or playback data. The fetchedAt
     * stamp stays, so the channel is next tried after REFRESH_MS.
     */
    private suspend fun fetchFromPortal(channel: Channel, shift: Int) {
        val id = catalog.portalChannelId(channel) ?: return
        val playback = channel.stalkerPlayback ?: return
        val config = StalkerSourceConfig.from(playback)
        val found = StalkerPortalClient.shortEpg(config, id).shiftedBy(shift)
        publish(mapOf(cacheKey(channel) to found))
    }

    /**
     * Clears the source's schedules and throttle stamps and tells the database to forget it. known
     * and settings are kept, so the next request for a channel fetches again.
     */
    fun refreshSource(sourceId: String) {
        programmes.keys.removeAll { it.startsWith("$sourceId|") }
        full.keys.removeAll { it.startsWith("$sourceId|") }
        fetchedAt.keys.removeAll { it.startsWith("$sourceId|") }
        fullFetchedAt.keys.removeAll { it.startsWith("$sourceId|") }
        version++
        scope.launch(Dispatchers.IO) { runCatching { guides.forget(sourceId) } }
    }

    /** Drops the source's cached guide settings and schedules, then
     *  re-runs request + requestFull for every channel seen from it. */
    fun reapply(sourceId: String) {
        // Removing the settings makes kindOf and shiftMinutes read the source's current settings
        // again.
        settings.remove(sourceId)
        programmes.keys.removeAll { it.startsWith("$sourceId|") }
        full.keys.removeAll { it.startsWith("$sourceId|") }
        val shortSeen = known.filterValues { it.sourceId == sourceId }
        val fullSeen = knownFull.filterValues { it.sourceId == sourceId }
        // Only channels recorded in known and knownFull lose their stamps and are requested again.
        // Other keys keep their throttle.
        shortSeen.keys.forEach { fetchedAt.remove(it) }
        fullSeen.keys.forEach { fullFetchedAt.remove(it) }
        version++
        request(shortSeen.values.toList())
        fullSeen.values.forEach { requestFull(it) }
    }

    /** Drop guide data and icons of sources that no longer exist, then refresh Xtream icons. */
    fun sourcesChanged() {
        // Clearing the settings cache makes every source's guide settings load again on next use.
        settings.clear()
        val alive = catalog.sources.map { it.id }.toSet()
        ChannelIcons.keepOnly(alive)
        ChannelIcons.load(scope, guides, alive)
        scope.launch(Dispatchers.IO) { runCatching { guides.keepOnly(alive) } }
        refreshXtreamIcons()
    }

    /**
     * Returns while an icon job is still active. The list of Xtream sources is taken before the
     * launch.
     */
    private fun refreshXtreamIcons() {
        if (iconJob?.isActive == true) return
        val sources = catalog.sources.filter { it.type == "xtream" }
        iconJob = scope.launch(Dispatchers.IO) {
            sources.forEach { source ->
                if (!guides.iconsDue(source.id)) return@forEach
                val config = XtreamConfig.from(catalog.sourceConfig(source.id) ?: return@forEach) ?: return@forEach
                val channels = catalog.liveGuideChannels(source.id)
                if (channels.isEmpty()) return@forEach
                runCatching {
                    XmltvGuideLoader.channelIcons(XtreamClient.guideUrl(config), channels)
                }.onSuccess { icons ->
                    guides.saveIcons(source.id, icons)
                    Log.i(TAG, "Channel icons for ${source.name}: ${icons.size}")
                    ChannelIcons.load(scope, guides, listOf(source.id))
                }.onFailure {
                    guides.saveIcons(source.id, null) // negative cache
                    Log.w(TAG, "Channel icons failed for ${source.name}: ${it.message}")
                }
            }
        }
    }

    /** Fetch a source's XMLTV guide in the background when its cache is stale. */
    private fun importIfDue(sourceId: String) {
        // The source is queued even while a job is running, because that loop reads the queue
        // again on each pass.
        importQueue += sourceId
        if (importJob?.isActive == true) return
        importJob = scope.launch(Dispatchers.IO) {
            while (true) {
                val next = withContext(Dispatchers.Main) {
                    val value = importQueue.firstOrNull()
                    // An empty queue ends the loop here, on the thread that queues, so a source
                    // queued after it starts a new job.
                    if (value != null) importQueue.remove(value) else importJob = null
                    value
                } ?: break
                // Sources that are gone, have no XMLTV URLs, are not due for their settings
                // signature, or have no live channels are skipped without touching the throttle
                // maps.
                val source = catalog.sources.firstOrNull { it.id == next } ?: continue
                val config = catalog.guideSettings(source.id) ?: continue
                if (config.xmltvUrls.isEmpty()) continue
                if (!guides.isDue(source.id, config.signature)) continue
                val channels = catalog.liveGuideChannels(source.id)
                if (channels.isEmpty()) continue

                val started = System.currentTimeMillis()
                // The import runs at background priority. The finally block restores the thread's
                // previous priority, because the IO dispatcher reuses its threads for other work.
                val priority = Process.getThreadPriority(Process.myTid())
                var importFailed = false
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                try {
                    val result = XmltvGuideLoader.import(guides, source.id, config, channels)
                    Log.i(TAG, "Guide for ${source.name}: ${result.matched} channels, ${result.programmes} programmes in ${(System.currentTimeMillis() - started) / 1000}s")
                    ChannelIcons.load(scope, guides, listOf(source.id))
                } catch (error: Exception) {
                    importFailed = true
                    guides.recordFailure(source.id, config.signature, error.message)
                    // One source's bad guide must never take down the others or the import loop.
                    Log.w(TAG, "Guide download failed for ${source.name}: ${error.message}")
                } finally {
                    Process.setThreadPriority(priority)
                }
                // After a failure the source's channels are not requested again, so their cached
                // schedules stay as they were.
                if (importFailed) continue

                // Fresh programmes exist now — re-request the channels seen from this source.
                withContext(Dispatchers.Main) {
                    // Removing the stamps lets request and requestFull get past their REFRESH_MS
                    // throttle straight away.
                    val changedNow = known.filterValues { it.sourceId == source.id }
                    val changedFull = knownFull.filterValues { it.sourceId == source.id }
                    changedNow.keys.forEach { fetchedAt.remove(it) }
                    changedFull.keys.forEach { fullFetchedAt.remove(it) }
                    request(changedNow.values.toList())
                    changedFull.values.forEach { requestFull(it) }
                }
            }
        }
    }

    private companion object {
        const val TAG = "FensavanEpg"
        /**
         * REFRESH_MS is 30 minutes and FULL_BACK_MS is 12 hours.
         */
        const val REFRESH_MS = 30 * 60_000L
        const val FULL_BACK_MS = 12 * 60 * 60_000L
        /**
         * SHORT_LIMIT is passed to XtreamClient.shortEpg as the limit for each short-EPG call.
         */
        const val SHORT_LIMIT = 30
        const val XTREAM_LIMIT = 24
        const val PORTAL_LIMIT = 8
        // How many Xtream short-EPG fetches run in parallel.
        const val XTREAM_PARALLEL = 4
    }
}
