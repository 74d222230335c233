/*
 * Disposes the wrapped AppUpdater when its Compose DisposableEffect leaves composition.
 */
package com.fensavan.tv

import androidx.compose.runtime.DisposableEffectResult

internal class AppUpdaterDisposable(private val updater: AppUpdater) : DisposableEffectResult {
    override fun dispose() {
        updater.dispose()
    }
}
