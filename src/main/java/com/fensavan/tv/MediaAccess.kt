/*
 * Holds per-source access data: request headers and an optional SMB configuration.
 */
package com.fensavan.tv

class MediaAccess(
    val headers: Map<String, String> = emptyMap(),
    val smb: SmbSourceConfig? = null,
)
