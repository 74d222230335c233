/*
 * Updates an existing remote playlist on Dispatchers.IO, keyed by the source's id.
 */
package com.fensavan.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun updateSource(
    session: RemoteSession,
    context: Context,
    source: CatalogSource,
    name: String,
    config: JSONObject
) {
    // The source's own accountType is passed as the type, so callers supply only a new name and
    // config.
    withContext(Dispatchers.IO) { RemoteSyncClient.updatePlaylist(
        session,
        context,
        source.id,
        name,
        source.accountType,
        config
    ) }
}
