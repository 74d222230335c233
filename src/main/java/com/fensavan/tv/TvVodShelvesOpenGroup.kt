/*
 * Binds one group name to onOpenGroup as an action that takes no arguments.
 */
package com.fensavan.tv

class TvVodShelvesOpenGroup(private val onOpenGroup: (String) -> Unit, private val group: String) : Function0<Unit> {
override operator fun invoke() {
onOpenGroup(group)
}
}
