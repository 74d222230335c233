/*
 * Dispatches Media sources by type string to the folder or SMB scanner, and builds their access
 * data.
 */
package com.fensavan.tv

import org.json.JSONObject

object MediaScanner {
    suspend fun scan(
        type: String,
        config: JSONObject,
        group: String,
        onProgress: (ScanProgress) -> Unit,
        onVideos: (List<Channel>) -> Unit,
    ): Int {
        // Unknown types throw IllegalStateException through error().
        return when (type) {
            "folder" -> FolderScanner.scan(FolderSourceConfig.from(config), group, onProgress, onVideos)
            "smb" -> SmbScanner.scan(SmbSourceConfig.from(config), group, onProgress, onVideos)
            else -> error("Not a Media source: $type")
        }
    }

    /**
     * A failing SMB config parse gives null instead of throwing, as an unknown type does; folder
     * config errors still propagate.
     */
    fun access(type: String, config: JSONObject): MediaAccess? =
        when (type) {
            "folder" -> MediaAccess(FolderSourceConfig.from(config).headers())
            "smb" -> runCatching { MediaAccess(smb = SmbSourceConfig.from(config)) }.getOrNull()
            else -> null
        }
}
