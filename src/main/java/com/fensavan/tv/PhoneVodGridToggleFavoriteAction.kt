/*
 * Binds one channel to a favorite-toggle callback as a no-argument action.
 */
package com.fensavan.tv

internal class PhoneVodGridToggleFavoriteAction(private val onToggleFavorite: (Channel) -> Unit, private val channel: Channel) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(channel)
    }
}
