/*
 * Binds one channel to onOpen as a click action that takes no arguments.
 */
package com.fensavan.tv

class TvVodShelvesOpenCallback(private val onOpen: (Channel) -> Unit, private val channel: Channel) : Function0<Unit> {
override operator fun invoke() {
onOpen(channel)
}
}
