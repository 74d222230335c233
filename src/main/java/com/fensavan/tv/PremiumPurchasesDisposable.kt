/*
 * Releases the wrapped PremiumPurchases when its Compose DisposableEffect leaves composition.
 */
package com.fensavan.tv

import androidx.compose.runtime.DisposableEffectResult

internal class PremiumPurchasesDisposable(private val purchases: PremiumPurchases) : DisposableEffectResult {
    override fun dispose() {
        purchases.release()
    }
}
