/*
 * Registers or signs in against the given backend on the IO dispatcher, then hands the resulting
 * session to fensavanAppSignedIn and closes the add dialog. Errors become a message in
 * errorMessage, cancellation propagates, and the loading flag is cleared whatever happens.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun signInToAccount(
    createAccount: Boolean,
    backendUrl: String,
    email: String,
    password: String,
    telemetryConsent: Boolean,
    context: Context,
    deviceBlock: MutableState<DeviceCheckStore.Block?>,
    accountSession: MutableState<RemoteSession?>,
    showAccountScreen: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showAddDialog: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    try {
        val session = withContext(Dispatchers.IO) {
            // createAccount picks register over signIn; both take the same arguments and yield the
            // session.
            if (createAccount) {
                RemoteSyncClient.register(backendUrl, email, password, telemetryConsent)
            } else {
                RemoteSyncClient.signIn(backendUrl, email, password, telemetryConsent)
            }
        }
        fensavanAppSignedIn(
            context,
            deviceBlock,
            accountSession,
            showAccountScreen,
            errorMessage,
            session,
        )
        showAddDialog.value = false
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        errorMessage.value = error.message ?: "Could not sign in to the Fensavan account."
    } finally {
        loading.value = false
    }
}
