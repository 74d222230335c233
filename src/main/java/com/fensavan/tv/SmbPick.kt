package com.fensavan.tv

/**
 * A folder the user chose, and the log-in for the server that shares it.
 */
data class SmbPick(
    val url: String,
    val login: SmbLogin,
    val server: String,
    val name: String,
)
