/*
 * Wraps one channel and the open callback as a no-argument action.
 */
package com.fensavan.tv

internal class TvVodBrowserOpenChannel(
    private val onOpen: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() = onOpen(channel)
}
