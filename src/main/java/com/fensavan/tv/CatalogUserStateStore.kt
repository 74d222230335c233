/*
 * Keeps each owner's favorite and recently played channels in SharedPreferences as one JSON
 * object, along with favorite removal times, a queue of unsent changes and a sync revision.
 * toggleFavorite and recordPlay read the stored object, change it, queue a LibraryChange and write
 * it back. Sync calls outgoing to get the queue and revision, then applyIncoming to merge remote
 * changes by timestamp and drop the changes that were sent. Every method that reads or writes
 * storage holds one lock, so interleaved calls in the process cannot lose each other's updates. A
 * null or blank owner gives an empty state and stores nothing.
 */
package com.fensavan.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object CatalogUserStateStore {
    private const val PREFERENCES = "fensavan_catalog_user_state_v2"
    private const val MAX_RECENT = 100
    /**
     * Caps removal marks at the newest 2000, but only when applyIncoming writes; toggleFavorite
     * adds marks without trimming.
     */
    private const val MAX_REMOVED = 2000
    private val lock = Any()

    fun load(context: Context, owner: String?): CatalogUserState = synchronized(lock) {
        read(context, owner).state
    }

    fun toggleFavorite(context: Context, owner: String?, channel: Channel): CatalogUserState = synchronized(lock) {
        val current = read(context, owner)
        val key = key(channel)
        val at = System.currentTimeMillis()
        val favorites = current.state.favorites.toMutableMap()
        // A non-null result means the channel was a favorite, so this toggle unfavorites it.
        val removed = favorites.remove(key) != null
        if (!removed) {
            favorites[key] = SavedChannel(channel, at)
        }
        val change = LibraryChange(LibraryChange.FAVORITE, key, at, removed, if (removed) null else channel)
        current.copy(
            state = current.state.copy(favorites = favorites),
            removedAt = if (removed) current.removedAt + (key to at) else current.removedAt - key,
            pending = current.pending.with(change)
        ).also { write(context, owner, it) }.state
    }

    fun recordPlay(context: Context, owner: String?, channel: Channel): CatalogUserState = synchronized(lock) {
        val current = read(context, owner)
        val at = System.currentTimeMillis()
        val change = LibraryChange(LibraryChange.RECENT, key(channel), at, false, channel)
        current.copy(
            state = current.state.copy(recent = (current.state.recent + (change.key to SavedChannel(channel, at))).trimmed()),
            pending = current.pending.with(change)
        ).also { write(context, owner, it) }.state
    }

    /**
     * Returns the pending queue and the last revision; a null stored revision means this owner has
     * never synced.
     */
    internal fun outgoing(context: Context, owner: String): Pair<List<LibraryChange>, Long> = synchronized(lock) {
        var current = read(context, owner)
        // Before the first sync, queue every local entry that has no pending change yet.
        if (current.revision == null) {
            val migrated = current.state.favorites.map { (key, item) -> LibraryChange(LibraryChange.FAVORITE, key, item.timestamp, false, item.channel) } +
                current.removedAt.map { (key, at) -> LibraryChange(LibraryChange.FAVORITE, key, at, true, null) } +
                current.state.recent.map { (key, item) -> LibraryChange(LibraryChange.RECENT, key, item.timestamp, false, item.channel) }
            // The fold skips any migrated entry whose kind and key already have a pending change,
            // so a newer user action wins. Setting revision to 0 makes this migration run only
            // once.
            current = current.copy(pending = migrated.fold(current.pending) { list, change ->
                if (list.any { it.kind == change.kind && it.key == change.key }) list else list + change
            }, revision = 0L)
            write(context, owner, current)
        }
        current.pending to (current.revision ?: 0L)
    }

    internal fun applyIncoming(
        context: Context,
        owner: String,
        sent: List<LibraryChange>,
        items: List<LibraryChange>,
        revision: Long
    ): CatalogUserState = synchronized(lock) {
        val current = read(context, owner)
        val favorites = current.state.favorites.toMutableMap()
        val recent = current.state.recent.toMutableMap()
        val removed = current.removedAt.toMutableMap()
        // Only changes newer than the local entry or removal mark are applied.
        items.forEach { change ->
            when (change.kind) {
                LibraryChange.FAVORITE -> {
                    val existing = favorites[change.key]?.timestamp ?: -1L
                    val tombstone = removed[change.key] ?: -1L
                    // Example: local favorite at 500 and remote add at 400 is ignored; remote
                    // removal at 600 drops the favorite and marks 600. Equal times keep the local
                    // value.
                    val newest = maxOf(existing, tombstone)
                    if (change.at <= newest) return@forEach
                    val channel = change.channel
                    // A favorite change without a channel is treated as a removal.
                    if (change.removed || channel == null) {
                        favorites.remove(change.key)
                        removed[change.key] = change.at
                    } else {
                        favorites[change.key] = SavedChannel(channel, change.at)
                        removed.remove(change.key)
                    }
                }
                LibraryChange.RECENT -> {
                    // Recent changes without a channel are skipped, and recent entries have no
                    // removal path.
                    val channel = change.channel ?: return@forEach
                    if (change.at > (recent[change.key]?.timestamp ?: -1L)) {
                        recent[change.key] = SavedChannel(channel, change.at)
                    }
                }
            }
        }
        // Pending changes that match a sent one through sameAs are dropped; changes queued after
        // outgoing stay for the next sync. The server revision replaces the local one.
        val next = Stored(CatalogUserState(favorites, recent.trimmed()), removed.entries.sortedByDescending { it.value }.take(MAX_REMOVED).associate { it.key to it.value }, current.pending.filterNot { pending -> sent.any(pending::sameAs) }, revision)
        write(context, owner, next)
        next.state
    }

    /**
     * Keeps at most one pending change per kind and key, with the latest one at the end.
     */
    private fun List<LibraryChange>.with(change: LibraryChange): List<LibraryChange> =
        filterNot { it.kind == change.kind && it.key == change.key }.plus(change)

    private fun Map<String, SavedChannel>.trimmed(): Map<String, SavedChannel> =
        entries.sortedByDescending { it.value.timestamp }.take(MAX_RECENT).associate { it.key to it.value }

    fun isFavorite(state: CatalogUserState, channel: Channel): Boolean = key(channel) in state.favorites

    /**
     * Favorites are ordered by case-insensitive title, while recent channels are ordered newest
     * first.
     */
    fun favorites(state: CatalogUserState, section: String, sourceIds: Set<String>): List<Channel> = state.favorites.values
        .filter { item -> matches(item.channel, section, sourceIds) }
        .sortedBy { it.channel.title.lowercase() }
        .map { it.channel }

    fun recent(state: CatalogUserState, section: String, sourceIds: Set<String>): List<Channel> = state.recent.values
        .filter { item -> matches(item.channel, section, sourceIds) }
        .sortedByDescending { it.timestamp }
        .map { it.channel }

    private fun matches(channel: Channel, section: String, sourceIds: Set<String>): Boolean =
        channel.section == section && (sourceIds.isEmpty() || channel.sourceId in sourceIds)

    private data class Stored(
        val state: CatalogUserState = CatalogUserState(),
        val removedAt: Map<String, Long> = emptyMap(),
        val pending: List<LibraryChange> = emptyList(),
        val revision: Long? = null
    )

    private fun read(context: Context, owner: String?): Stored {
        if (owner.isNullOrBlank()) return Stored()
        // A missing entry or any parse failure below gives an empty Stored.
        val raw = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(ownerKey(owner), null) ?: return Stored()
        return runCatching {
            val json = JSONObject(raw)
            val state = CatalogUserState(
                readSaved(json.optJSONArray("favorites")),
                readSaved(json.optJSONArray("recent"))
            )
            val removed = json.optJSONObject("removed")?.let { removedJson ->
                removedJson.keys().asSequence().associate { key -> key to removedJson.optLong(key) }
            } ?: emptyMap()
            val pending = json.optJSONArray("pending")?.let { array ->
                (0 until array.length()).mapNotNull { index -> LibraryJson.read(array.optJSONObject(index)) }
            } ?: emptyList()
            // The has check is needed because optLong returns 0 for a missing key, which would
            // look like a sync had already happened.
            Stored(state, removed, pending, json.optLong("revision").takeIf { json.has("revision") })
        }.getOrElse { Stored() }
    }

    private fun write(context: Context, owner: String?, stored: Stored) {
        if (owner.isNullOrBlank()) return
        val json = JSONObject()
            .put("favorites", writeSaved(stored.state.favorites.values))
            .put("recent", writeSaved(stored.state.recent.values))
            .put("removed", JSONObject(stored.removedAt))
            .put("pending", JSONArray(stored.pending.map(LibraryJson::write)))
        // Leaving revision out when it is null lets read restore null, so outgoing still migrates.
        stored.revision?.let { json.put("revision", it) }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(ownerKey(owner), json.toString())
            .commit()
    }

    private fun readSaved(array: JSONArray?): Map<String, SavedChannel> {
        if (array == null) return emptyMap()
        val result = LinkedHashMap<String, SavedChannel>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val channel = item.optJSONObject("channel")?.let(ChannelJson::read) ?: continue
            // The map key is recomputed from the channel; if two items give the same key, the
            // later one wins.
            result[key(channel)] = SavedChannel(channel, item.optLong("at"))
        }
        return result
    }

    private fun writeSaved(items: Collection<SavedChannel>): JSONArray {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().put("at", item.timestamp).put("channel", ChannelJson.write(item.channel)))
        }
        return array
    }

    private fun ownerKey(owner: String): String =
        "catalog_" + owner.trim().lowercase()
}
