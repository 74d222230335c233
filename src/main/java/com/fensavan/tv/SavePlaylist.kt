/*
 * Creates a new remote playlist from a name, a source type and a JSON config, making the call on
 * Dispatchers.IO.
 */
package com.fensavan.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun savePlaylist(
    session: RemoteSession,
    name: String,
    sourceType: String,
    config: JSONObject,
    context: Context
) {
    withContext(Dispatchers.IO) { RemoteSyncClient.addPlaylist(session, name, sourceType, config, context) }
}
