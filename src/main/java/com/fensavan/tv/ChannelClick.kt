/*
 * Binds one channel to its selection callback as a no-argument click handler.
 */
package com.fensavan.tv

internal class ChannelClick(
    private val onChannelSelected: (Channel) -> Unit,
    private val channel: Channel,
) : Function0<Unit> {
    override fun invoke() {
        onChannelSelected(channel)
    }
}
