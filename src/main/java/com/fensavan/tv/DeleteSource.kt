package com.fensavan.tv

import android.content.Context

/**
 * Removes the remote playlist, identified only by the source's id.
 */
internal suspend fun deleteSource(session: RemoteSession, context: Context, source: CatalogSource) {
    RemoteSyncClient.deletePlaylist(session, context, source.id)
}
