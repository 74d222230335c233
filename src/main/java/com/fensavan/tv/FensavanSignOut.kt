package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Unregisters the session's device on the IO dispatcher when a session exists, then resets the signed-out app state. */
internal class FensavanSignOut(
    private val session: RemoteSession?,
    private val context: Context,
    private val playback: ChannelPlayback?,
    private val catalog: CatalogController,
    private val selectedChannel: MutableState<Channel?>,
    private val openedMovie: MutableState<Channel?>,
    private val openedSeries: MutableState<Channel?>,
    private val tvFullscreen: MutableState<Boolean>,
    private val accountSession: MutableState<RemoteSession?>,
    private val activeSourceIds: MutableState<Set<String>>,
    private val deviceBlock: MutableState<DeviceCheckStore.Block?>,
    private val showAccountScreen: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) {
    /**
     * The sign-out sequence suspends, so it must be called from a coroutine.
     */
    suspend operator fun invoke() {
        // A null session skips the unregistering and goes straight to the state reset.
        if (session != null) {
            // withContext suspends until the unregistering returns, so the reset below never starts
            // before it. If it throws, the reset is skipped.
            withContext(Dispatchers.IO) { unregisterSessionDevice(session, context) }
        }
        signedOut(
            playback,
            context,
            this.catalog,
            this.selectedChannel,
            this.openedMovie,
            this.openedSeries,
            this.tvFullscreen,
            this.accountSession,
            this.activeSourceIds,
            this.deviceBlock,
            this.showAccountScreen,
            this.errorMessage,
            null,
        )
    }
}
