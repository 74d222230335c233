/*
 * Keeps a persisted set of hardware video decoder names to avoid, filters them out of the codec
 * choices offered to the player, and records the decoder each player last initialized. init must
 * run before skip for a skip to be saved; until then, skips live only in memory. Tracker writes
 * into current and currentFor reads it, both under the same lock.
 */
package com.fensavan.tv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import java.util.WeakHashMap

object VideoDecoders {

  private const val PREFERENCES = "video_decoders"
  private const val SKIPPED = "skipped"

  @Volatile
  private var skipped: Set<String> = emptySet()
  /**
   * Weak keys let players that are no longer referenced drop out without explicit removal.
   */
  private val current = WeakHashMap<Player, String>()

  private var preferences: SharedPreferences? = null

  fun init(context: Context) {
    // Only the first call loads the stored set; later calls leave the in-memory set as it is.
    if (preferences != null) return
    val prefs = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    skipped = prefs.getStringSet(SKIPPED, emptySet())?.toSet() ?: emptySet()
    preferences = prefs
  }

  // Falls back to the full decoder list when every candidate has been skipped.
  val selector = MediaCodecSelector { mime, secure, tunneling ->
    val all = MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling)
    val safe = all.filterNot { it.name in skipped }
    safe.ifEmpty { all }
  }

  fun currentFor(player: Player): String? = synchronized(current) { current[player] }

  fun skip(decoder: String): Boolean {
    // Software decoders are never skipped, and a name already skipped returns false, so callers
    // learn whether a new fallback took effect.
    if (decoder.isSoftware() || decoder in skipped) return false
    // Assigns a new set instead of mutating the old one, so the selector reads either the old or
    // the new set in full.
    skipped = skipped + decoder
    preferences?.edit()?.putStringSet(SKIPPED, skipped)?.apply()
    Log.w("FensavanPlayback", "$decoder froze; this device now uses another video decoder")
    return true
  }

  private fun String.isSoftware(): Boolean = startsWith("OMX.google.")
    || startsWith("c2.android.")
    || startsWith("OMX.ffmpeg.")

  class Tracker(private val player: Player): AnalyticsListener {
    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
      synchronized(current) { current[player] = decoderName }
    }
  }

}
