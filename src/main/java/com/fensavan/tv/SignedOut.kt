package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableState

/** Sign-out's reset: clears the stored session, the catalog and the screen state. */
internal fun signedOut(
    playback: ChannelPlayback?,
    context: Context,
    catalog: CatalogController,
    selectedChannel: MutableState<Channel?>,
    openedMovie: MutableState<Channel?>,
    openedSeries: MutableState<Channel?>,
    tvFullscreen: MutableState<Boolean>,
    accountSession: MutableState<RemoteSession?>,
    activeSourceIds: MutableState<Set<String>>,
    deviceBlock: MutableState<DeviceCheckStore.Block?>,
    showAccountScreen: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    message: String?,
) {
    playback?.stop()
    SecureSessionStore.clear(context)
    clearCatalog(catalog)
    selectedChannel.value = null
    openedMovie.value = null
    openedSeries.value = null
    tvFullscreen.value = false
    accountSession.value = null
    activeSourceIds.value = emptySet()
    deviceBlock.value = null
    showAccountScreen.value = true
    errorMessage.value = message
}
