/*
 * Binds one channel to an open callback as a no-argument action.
 */
package com.fensavan.tv

internal class PhoneVodGridOpenAction(private val onOpen: (Channel) -> Unit, private val channel: Channel) : () -> Unit {
    override fun invoke() {
        onOpen(channel)
    }
}
