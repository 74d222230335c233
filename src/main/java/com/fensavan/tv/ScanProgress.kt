/*
 * Snapshot of three counters: folders done, folders found and videos.
 */
package com.fensavan.tv

data class ScanProgress(
    val foldersDone: Int,
    val foldersFound: Int,
    val videos: Int,
)
