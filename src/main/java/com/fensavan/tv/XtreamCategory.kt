package com.fensavan.tv

/** One provider category: its id on the server and its name. */
data class XtreamCategory(val id: String, val name: String)
