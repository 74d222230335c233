/*
 * Pairs a stream URL with a map of request header names to values.
 */
package com.fensavan.tv

internal data class ResolvedStalkerStream(
    val url: String,
    val requestHeaders: Map<String, String>,
)
