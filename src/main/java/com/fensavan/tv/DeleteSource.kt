/*
 * Removes a catalog source's remote playlist by id, on Dispatchers.IO off the main thread.
 */
package com.fensavan.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteSource(session: RemoteSession, context: Context, source: CatalogSource) {
    withContext(Dispatchers.IO) { RemoteSyncClient.deletePlaylist(session, context, source.id) }
}
