package com.fensavan.tv

/**
 * Binds one channel so the click handler takes no arguments.
 */
class PhoneVodShelvesOpenCallback(private val onOpen: (Channel) -> Unit, private val channel: Channel) : Function0<Unit> {
override operator fun invoke(): Unit {
onOpen(channel)
}
}
