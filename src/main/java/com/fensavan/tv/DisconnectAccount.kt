/*
 * Signs the device out by unregistering it remotely and wiping the stored session and catalog,
 * then resets the UI state holders.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun disconnectAccount(
    context: Context,
    session: RemoteSession,
    catalog: CatalogController,
    accountSession: MutableState<RemoteSession?>,
    showAddDialog: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    // A failure in any step skips the remaining steps and leaves the account session set.
    try {
        withContext(Dispatchers.IO) { unregisterSessionDevice(session, context) }
        SecureSessionStore.clear(context)
        withContext(Dispatchers.IO) { catalog.clear() }
        accountSession.value = null
        showAddDialog.value = false
        errorMessage.value = null
    } catch (error: Exception) {
        errorMessage.value = error.message ?: "Could not disconnect the account."
    } finally {
        // Runs on success or failure, so the spinner always stops.
        loading.value = false
    }
}
