package com.fensavan.tv

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * On-TV Fensavan Premium purchases. This implementation is an inert stub: nothing is available to
 * buy and every call is a no-op.
 *
 * Lifecycle: create one per surface, call [connect] once we're showing an account, [buy] on demand,
 * and [release] when the surface is torn down.
 */
class PremiumPurchases(context: Context, scope: CoroutineScope) {
    /** Localized Premium price to show on the buy button, or null while it is unknown. */
    val price: String? = null
    /** True while a purchase flow is in flight, to drive a busy state on the buy button. */
    val busy: Boolean = false
    /** A short result line, or null. */
    val message: String? = null
    /** False when there is no storefront to purchase from, so Premium offers should be hidden. */
    val available: Boolean = false

    /** Starts syncing an existing Premium entitlement to the current account. */
    fun connect(session: RemoteSession?, onPremium: () -> Unit) {}

    /** Launches the Premium purchase flow from [activity]. */
    fun buy(activity: Activity, session: RemoteSession) {}

    /** Tears down the billing connection. */
    fun release() {}
}
