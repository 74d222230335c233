package com.fensavan.tv

internal data class ScanProgress(
    val foldersDone: Int,
    val foldersFound: Int,
    val videos: Int,
)
