package com.fensavan.tv

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

/**
 * Maps Xtream channel URLs to their HLS form and remembers, per hashed URL,
 * which channels prefer HLS.
 */
object StreamFormats {
    private const val PREFERENCES = "fensavan_stream_formats"
    private const val KEY = "hls_channels"
    private const val MAX_REMEMBERED = 2000

    @Volatile
    private var preferences: SharedPreferences? = null
    /**
     * Full form host/live/user/pass/id.ts; group 1 is everything before the extension.
     */
    private val xtreamLive = Regex("^(https?://[^?#]+/live/[^/?#]+/[^/?#]+/\\d+)\\.ts$", RegexOption.IGNORE_CASE)
    private val xtreamShort = Regex("^(https?://[^/?#]+)/([^/?#]+)/([^/?#]+)/(\\d+)(?:\\.ts)?$", RegexOption.IGNORE_CASE)

    fun init(context: Context) {
        if (preferences == null) {
            preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        }
    }

    /** The `.m3u8` form of a channel URL, or null when it is not an Xtream channel path. */
    fun hls(url: String): String? {
        xtreamLive.matchEntire(url)?.let { return "${it.groupValues[1]}.m3u8" }
        val match = xtreamShort.matchEntire(url) ?: return null
        val (host, first, second, id) = match.destructured
        // Paths starting with live, movie or series are not the short form.
        return if (first.equals("live", true) || first.equals("movie", true) || first.equals("series", true)) {
            null
        } else {
            "$host/live/$first/$second/$id.m3u8"
        }
    }

    /**
     * False until init has run, and for any channel never stored.
     */
    fun prefersHls(url: String): Boolean = preferences?.getStringSet(KEY, null)?.contains(key(url)) == true

    fun setPrefersHls(url: String, hls: Boolean) {
        val prefs = preferences ?: return
        // The set from getStringSet must not be modified, so + and - build new sets.
        val current = prefs.getStringSet(KEY, null) ?: emptySet()
        val next = key(url).let { if (hls) current + it else current - it }
        prefs.edit()
            .putStringSet(
                KEY,
                if (next.size > MAX_REMEMBERED) next.drop(next.size - MAX_REMEMBERED).toSet() else next
            )
            .apply()
    }

    /**
     * Stores the first 12 SHA-256 bytes as 24 hex characters instead of the URL itself.
     */
    private fun key(url: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .take(12)
            .joinToString("") { "%02x".format(it) }
}
