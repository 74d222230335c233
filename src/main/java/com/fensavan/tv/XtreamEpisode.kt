/*
 * Immutable value holding an episode's id, title and extension, all as strings.
 */
package com.fensavan.tv

data class XtreamEpisode(val id: String, val title: String, val extension: String)
