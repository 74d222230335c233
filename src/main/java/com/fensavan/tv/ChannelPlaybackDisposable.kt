/*
 * Ties a channel playback's release to the end of a Compose disposable effect.
 */
package com.fensavan.tv

import androidx.compose.runtime.DisposableEffectResult

internal class ChannelPlaybackDisposable(private val playback: ChannelPlayback): DisposableEffectResult {
  override fun dispose() = playback.release()
}
