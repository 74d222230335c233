/*
 * Binds one channel to onToggleFavorite as a click action with no arguments.
 */
package com.fensavan.tv

class TvVodShelvesToggleCallback(private val onToggleFavorite: (Channel) -> Unit, private val channel: Channel) : Function0<Unit> {
override operator fun invoke() {
onToggleFavorite(channel)
}
}
