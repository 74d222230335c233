/*
 * Keeps the last chosen audio and subtitle languages in private shared preferences and applies
 * them to a player. The save calls write the languages, and apply reads them back;
 * StreamPlayer.build calls apply on each new player.
 */
package com.fensavan.tv

import android.content.Context
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

internal object TrackPreferences {
    private const val PREFERENCES = "fensavan_tracks"
    private const val OFF = "off"

    /**
     * A key with no stored value leaves that part of the player's parameters as it is. A stored
     * OFF turns text tracks off instead of choosing a language.
     */
    fun apply(context: Context, player: ExoPlayer) {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val audio = prefs.getString("audio", null)
        val text = prefs.getString("text", null)
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().apply {
            if (audio != null) setPreferredAudioLanguage(audio)
            when (text) {
                OFF -> setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                null -> Unit
                else -> setPreferredTextLanguage(text)
            }
        }.build()
    }

    fun saveAudio(context: Context, language: String?) {
        save(context, "audio", language)
    }

    fun saveText(context: Context, language: String?) {
        // A null text language is saved as OFF, so turning subtitles off carries over to the next
        // player.
        save(context, "text", language ?: OFF)
    }

    private fun save(context: Context, key: String, value: String?) {
        // Null and blank values, and an "und" audio language, are not saved, so the earlier
        // preference stays. saveAudio(null) stores nothing; a text "und" replaces a stored OFF.
        if (value.isNullOrBlank() || (value == "und" && key == "audio")) return
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(key, value)
            .apply()
    }
}
