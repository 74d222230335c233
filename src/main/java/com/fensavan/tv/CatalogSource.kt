/*
 * Describes one catalog source and its optional account details; accountType exposes the effective
 * account type.
 */
package com.fensavan.tv

data class CatalogSource(
    val id: String,
    val name: String,
    val type: String,
    val addedAt: String? = null,
    val scope: String? = null,
    val editable: Boolean = false,
    val expiresAt: Long? = null,
    val maxConnections: Int? = null,
    val listedType: String? = null
) {
    /**
     * Falls back to type whenever listedType is null.
     */
    val accountType: String
        get() = listedType ?: type
}
