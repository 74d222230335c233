package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope

// Sign-in glue: the app root's signIn call and the signed-in step that SignInAction,
// SignedInHandler and signInToAccount share.

/** Signs in or creates the account; the last flag is the session's telemetry consent. */
internal suspend fun signIn(
    backendUrl: String,
    email: String,
    password: String,
    createAccount: Boolean,
    context: Context,
    deviceBlock: MutableState<DeviceCheckStore.Block?>,
    accountSession: MutableState<RemoteSession?>,
    showAccountScreen: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    telemetryConsent: Boolean,
) = coroutineScope {
    SignInAction(
        createAccount, backendUrl, email, password, telemetryConsent, context,
        deviceBlock, accountSession, showAccountScreen, errorMessage, loading,
    )(this)
}

/** Saves the session, reads the device check and closes the account screen. */
internal fun fensavanAppSignedIn(
    context: Context,
    deviceBlock: MutableState<DeviceCheckStore.Block?>,
    accountSession: MutableState<RemoteSession?>,
    showAccountScreen: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    session: RemoteSession,
) {
    SecureSessionStore.save(context, session)
    deviceBlock.value = DeviceCheckStore.block(context)
    accountSession.value = session
    errorMessage.value = null
    showAccountScreen.value = false
}

internal fun fensavanAppSetErrorMessage(errorMessage: MutableState<String?>, message: String?) {
    errorMessage.value = message
}

internal fun fensavanAppSetLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}
