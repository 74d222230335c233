package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Adapts fensavanAppSignedIn to a (RemoteSession) -> Unit callback, so the session is the only
 * per-call input.
 */
internal class SignedInHandler(
    private val context: Context,
    private val deviceBlock: MutableState<DeviceCheckStore.Block?>,
    private val accountSession: MutableState<RemoteSession?>,
    private val showAccountScreen: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) : (RemoteSession) -> Unit {

    override fun invoke(session: RemoteSession) {
            fensavanAppSignedIn(context, deviceBlock, accountSession, showAccountScreen, errorMessage, session)
        }
}
