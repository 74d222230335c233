/*
 * Pairs a Channel with a Long timestamp, with data-class equality.
 */
package com.fensavan.tv

data class SavedChannel(
    val channel: Channel,
    val timestamp: Long,
)
