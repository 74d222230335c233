/*
 * Ends screen keep-on tracking when its effect leaves composition: detaches the listener, if there
 * is a player, and lets the screen sleep.
 */
package com.fensavan.tv

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

internal class KeepScreenOnDisposable(private val player: Player?, private val listener: KeepScreenOnListener, private val view: View): DisposableEffectResult {
  override fun dispose() {
    player?.removeListener(listener)
    view.keepScreenOn = false
  }
}
