/*
 * Deletes the remote account on the IO dispatcher, then wipes the stored session and catalog and
 * resets the Compose state the account screen reads; failures surface in errorMessage and the
 * loading flag is cleared whatever happens.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAccountFlow(
    context: Context,
    session: RemoteSession,
    password: String,
    catalog: CatalogController,
    accountSession: MutableState<RemoteSession?>,
    showAddDialog: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            RemoteSyncClient.deleteAccount(session, context, password)
        }
        // Local wipes run only after the server deletion returns without throwing.
        SecureSessionStore.clear(context)
        withContext(Dispatchers.IO) {
            catalog.clear()
        }
        accountSession.value = null
        showAddDialog.value = false
    } catch (error: Exception) {
        errorMessage.value = error.message ?: "Could not delete the account."
    } finally {
        loading.value = false
    }
}
