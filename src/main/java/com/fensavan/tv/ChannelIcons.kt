package com.fensavan.tv

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Read-only lookup table of channel → logo-URL, loaded from GuideDatabase.
 * A channel's logo is resolved by exact (sourceId | channel key).
 *
 * The lookup map is a Compose SnapshotStateMap, so any composable that reads
 * iconFor() during composition is recomposed when load() updates the map.
 * load() merges its results on Dispatchers.Main.
 */
object ChannelIcons {

    // Keys are the same composite key as iconFor(): "<sourceId>|<channelKey>".
    private val icons: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** Logo URL for [channel], or null when its source has no icon for it
     *  or the load hasn't resolved yet. */
    fun iconFor(channel: Channel): String? {
        // A channel without a sourceId has no key, so it never resolves an icon.
        val sid = channel.sourceId ?: return null
        return icons[sid + "|" + EpgKeys.channelKey(channel)]
    }

    /** Drop entries whose source is not in [sourceIds]. */
    fun keepOnly(sourceIds: Set<String>) {
        // The source id is taken as the text before the first '|' in each key.
        icons.keys.removeAll { it.substringBefore('|') !in sourceIds }
    }

    /**
     * Populate the lookup for [sourceIds] from [guides]. A source that fails
     * to load is treated as having no icons. Each loaded source replaces its
     * previous entries in the map.
     */
    internal fun load(scope: CoroutineScope, guides: GuideDatabase, sourceIds: Collection<String>) {
        scope.launch(Dispatchers.IO) {
            // A failed fetch becomes an empty map, so that source's old entries are still cleared
            // below.
            val merged = sourceIds.associateWith { sid ->
                runCatching { guides.icons(sid) }.getOrElse { emptyMap() }
            }
            // The map is changed on Main, and each source's clear and refill run in one block, so
            // composition never sees a source half-replaced.
            withContext(Dispatchers.Main) {
                merged.forEach { (sid, byChannel) ->
                    icons.keys.removeAll { key -> key.startsWith("$sid|") }
                    byChannel.forEach { (channelKey, iconUrl) -> icons["$sid|$channelKey"] = iconUrl }
                }
            }
        }
    }
}
