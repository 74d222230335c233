/*
 * Binds one channel to the favorite-toggle callback as a no-argument click handler.
 */
package com.fensavan.tv

internal class ToggleFavoriteClick(
    private val onToggleFavorite: (Channel) -> Unit,
    private val channel: Channel,
) : Function0<Unit> {
    override fun invoke() {
        onToggleFavorite(channel)
    }
}
