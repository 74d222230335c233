/*
 * Holds one playlist parsed from a sync reply; its config JSON is kept as received, and addedAt
 * and scope are null when blank.
 */
package com.fensavan.tv

import org.json.JSONObject

internal data class RemotePlaylist(
    val id: String,
    val name: String,
    val sourceType: String,
    val config: JSONObject,
    val addedAt: String? = null,
    val scope: String? = null,
    val editable: Boolean = false,
)
