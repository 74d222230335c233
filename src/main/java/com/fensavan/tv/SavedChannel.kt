package com.fensavan.tv

internal data class SavedChannel(
    val channel: Channel,
    val timestamp: Long,
)
