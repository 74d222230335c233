package com.fensavan.tv

/** An SMB server found on the network. */
data class SmbServer(
    val address: String,
    val name: String,
    val port: Int,
    /** Names known to lead to this server. */
    val names: Set<String>,
) {
    /** True when no name is known for this server. */
    val unnamed: Boolean get() = names.isEmpty()
}
