package com.fensavan.tv

/**
 * Binds onOpen to one channel as a no-argument click handler.
 */
private class TvVodBrowserOpenChannel(
    private val onOpen: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() = onOpen(channel)
}
