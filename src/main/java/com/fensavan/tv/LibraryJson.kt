/*
 * Converts library changes (favorite or recent entries) to and from JSON, and hands the channel
 * body to ChannelJson in both directions.
 */
package com.fensavan.tv

import org.json.JSONObject

object LibraryJson {
    fun write(change: LibraryChange) = JSONObject()
        .put("kind", change.kind)
        .put("key", change.key)
        .put("at", change.at)
        .put("removed", change.removed)
        .put("channel", change.channel?.let(ChannelJson::write) ?: JSONObject.NULL)

    fun read(item: JSONObject?): LibraryChange? {
        item ?: return null
        // An item whose kind is neither of the two LibraryChange constants, or whose key is blank,
        // is dropped as unreadable.
        val kind = item.optString("kind").takeIf { it == LibraryChange.FAVORITE || it == LibraryChange.RECENT } ?: return null
        val key = item.optString("key").takeIf(String::isNotBlank) ?: return null
        val removed = item.optBoolean("removed")
        val channel = item.optJSONObject("channel")?.let(ChannelJson::read)
        // A removal needs no channel, but an addition without a readable channel is rejected.
        if (!removed && channel == null) return null
        return LibraryChange(
            kind = kind,
            key = key,
            at = item.optLong("at"),
            removed = removed,
            channel = channel,
        )
    }
}
