@file:JvmName("GuideTimeKt")

package com.fensavan.tv

/**
 * Moves every programme of a schedule by a per-source shift, in minutes. A zero shift returns
 * the list itself.
 */
fun List<Programme>.shiftedBy(minutes: Int): List<Programme> =
    if (minutes == 0) this
    else map { it.copy(start = it.start + minutes * 60_000L, end = it.end + minutes * 60_000L) }
