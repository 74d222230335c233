/*
 * Closed set of playlist link states; Used may carry no playlist name.
 */
package com.fensavan.tv

sealed interface PlaylistLinkStatus {
    data object Pending : PlaylistLinkStatus
    data class Used(val playlistName: String?) : PlaylistLinkStatus
    data object Expired : PlaylistLinkStatus
}
