package com.fensavan.tv

/**
 * Immutable pairing of a name with a count, compared by value.
 */
data class GroupCount(val name: String, val count: Int)
