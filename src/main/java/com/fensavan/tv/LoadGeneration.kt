/*
 * Pairs a load generation number with whether that load is progressive.
 */
package com.fensavan.tv

data class LoadGeneration(val generation: Long, val progressive: Boolean)
