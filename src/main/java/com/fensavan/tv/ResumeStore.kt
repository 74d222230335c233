/*
 * Keeps one playback position per channel in private SharedPreferences, stored under key(channel)
 * as the text "position|savedAtMillis|duration". save writes or removes an entry, then trims the
 * store by evicting the oldest saves. progress and load parse the entry back.
 */
package com.fensavan.tv

import android.content.Context
import android.content.SharedPreferences

internal object ResumeStore {

    private const val PREFERENCES = "fensavan_resume"
    private const val MAX_ENTRIES = 300

    // ─── Read ─────────────────────────────────────────────────────────────────

    fun load(context: Context, channel: Channel): Long {
        return progress(context, channel)?.first ?: 0L
    }

    fun progress(context: Context, channel: Channel): Pair<Long, Long>? {
        val raw = prefs(context).getString(key(channel), null) ?: return null
        val parts = raw.split('|')
        // A missing or unparsable position means no entry. A missing duration reads as 0, so
        // "45000|99" gives 45000 to 0.
        val pos = parts.getOrNull(0)?.toLongOrNull() ?: return null
        val dur = parts.getOrNull(2)?.toLongOrNull() ?: 0L
        return pos to dur
    }

    // ─── Write ────────────────────────────────────────────────────────────────

    fun save(context: Context, channel: Channel, position: Long, duration: Long) {
        // A zero or negative duration leaves any existing entry untouched.
        if (duration <= 0) return
        val p = prefs(context)
        // Under 30 s watched or over 95% finished: drop the entry (nothing to resume)
        if (position < 30_000L || position > duration * 0.95) {
            p.edit().remove(key(channel)).apply()
            return
        }
        val edit = p.edit()
            .putString(key(channel), "$position|${System.currentTimeMillis()}|$duration")

        // Cap at MAX_ENTRIES: evict oldest by timestamp stored in value
        val all = p.all
        if (all.size > MAX_ENTRIES) {
            // The channel being saved is never evicted. Values without a readable timestamp sort
            // as 0 and go first. With 303 entries, the 3 oldest are removed.
            all.entries
                .filter { it.key != key(channel) }
                .sortedBy { (it.value as? String)?.split('|')?.getOrNull(1)?.toLongOrNull() ?: 0L }
                .take(all.size - MAX_ENTRIES)
                .forEach { edit.remove(it.key) }
        }
        edit.apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
