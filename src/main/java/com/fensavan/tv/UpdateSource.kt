package com.fensavan.tv

import android.content.Context
import org.json.JSONObject

internal suspend fun updateSource(
    session: RemoteSession,
    context: Context,
    source: CatalogSource,
    name: String,
    config: JSONObject
) {
    // The account type is taken from the existing source, so only name and config change.
    RemoteSyncClient.updatePlaylist(
        session,
        context,
        source.id,
        name,
        source.accountType,
        config
    )
}
