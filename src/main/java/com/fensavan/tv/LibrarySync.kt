/*
 * Pushes pending library changes to the server in batches and merges each response into the stored
 * user state. CatalogUserStateStore supplies the changes and the since cursor, applyIncoming runs
 * once per batch, and the last batch's merged state is returned.
 */
package com.fensavan.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object LibrarySync {
    private const val BATCH = 150

    fun sync(context: Context, session: RemoteSession): CatalogUserState {
        val email = session.email
        val (changes, since) = CatalogUserStateStore.outgoing(context, email)
        // With nothing pending, one empty batch is still sent so incoming items are fetched; 320
        // changes become batches of 150, 150 and 20.
        val batches = changes.chunked(BATCH).ifEmpty { listOf(emptyList()) }
        var finalState: CatalogUserState? = null
        for (batch in batches) {
            val response = RemoteSyncClient.authorizedRequest(
                context = context,
                session = session,
                path = "/client/library",
                method = "POST",
                body = JSONObject()
                    .put("installId", SecureSessionStore.installId(context))
                    .put("since", since)
                    .put("changes", JSONArray(batch.map(LibraryJson::write))),
            )
            // Unreadable entries are skipped rather than failing the whole sync.
            val items = response.optJSONArray("items")?.let { array ->
                (0 until array.length()).mapNotNull { LibraryJson.read(array.optJSONObject(it)) }
            }.orEmpty()
            finalState = CatalogUserStateStore.applyIncoming(
                context,
                email,
                batch,
                items,
                response.optLong("revision"),
            )
        }
        return finalState ?: CatalogUserStateStore.load(context, email)
    }
}
