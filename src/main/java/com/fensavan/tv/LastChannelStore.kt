/*
 * Keeps one channel in its own private preferences file as a JSON string, so it can be brought
 * back later; each save replaces the previous one.
 */
package com.fensavan.tv

import android.content.Context
import androidx.core.content.edit
import org.json.JSONObject

/**
 * Remembers the last channel, stored as a JSON snapshot.
 */
object LastChannelStore {

    private const val PREFERENCES = "fensavan_last_channel"

    fun save(context: Context, channel: Channel) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit {
            putString("channel", ChannelJson.write(channel).toString())
        }
    }

    fun load(context: Context): Channel? {
        val text = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString("channel", null) ?: return null
        // If the stored text does not parse, or ChannelJson cannot read it, this returns null
        // instead of throwing.
        return runCatching { ChannelJson.read(JSONObject(text)) }.getOrNull()
    }

    fun clear(context: Context) {
        // Removes every key in this preferences file, not only the channel entry.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit { clear() }
    }
}
