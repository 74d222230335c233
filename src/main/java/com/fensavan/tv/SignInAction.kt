/*
 * Sends the register or sign-in request for one set of credentials and hands the returned session
 * to fensavanAppSignedIn. Failures are reported through the error message state, and the loading
 * flag is cleared afterward.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Creating the account or signing in runs on IO; the loading state is cleared in every case.
internal class SignInAction(
    private val createAccount: Boolean,
    private val backendUrl: String,
    private val email: String,
    private val password: String,
    private val telemetryConsent: Boolean,
    private val context: Context,
    private val deviceBlock: MutableState<DeviceCheckStore.Block?>,
    private val accountSession: MutableState<RemoteSession?>,
    private val showAccountScreen: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val loading: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Only the register or sign-in request runs on Dispatchers.IO. fensavanAppSignedIn and
            // the state updates run on the caller's dispatcher.
            val session = withContext(Dispatchers.IO) {
                // createAccount chooses register over signIn, and both take the same four
                // arguments.
                if (createAccount) {
                    RemoteSyncClient.register(backendUrl, email, password, telemetryConsent)
                } else {
                    RemoteSyncClient.signIn(backendUrl, email, password, telemetryConsent)
                }
            }
            // Exceptions thrown here are also caught by the branch below, so a failure after the
            // network call becomes an error message too.
            fensavanAppSignedIn(
                context,
                deviceBlock,
                accountSession,
                showAccountScreen,
                errorMessage,
                session
            )
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation reaches the caller instead of being caught by the
            // Exception branch below and shown as an error.
            throw cancelled
        } catch (throwable: Exception) {
            // Falls back to a fixed text when the exception carries no message.
            fensavanAppSetErrorMessage(errorMessage, throwable.message ?: "Could not connect to the Fensavan account.")
        } finally {
            fensavanAppSetLoading(loading, false)
        }
    }
}
