/*
 * Wraps one channel and the favorite toggle as a no-argument action.
 */
package com.fensavan.tv

internal class TvVodBrowserToggleFavorite(
    private val onToggleFavorite: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() = onToggleFavorite(channel)
}
