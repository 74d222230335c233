/*
 * Keeps the view's screen awake exactly while the observed player reports it is playing.
 */
package com.fensavan.tv

import android.view.View
import androidx.media3.common.Player

internal class KeepScreenOnListener(private val view: View): Player.Listener {
  override fun onIsPlayingChanged(isPlaying: Boolean) {
    view.keepScreenOn = isPlaying
  }
}
