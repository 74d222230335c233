/*
 * Packages refreshCatalog as a no-argument action. The constructor captures the EPG and catalog
 * controllers, the updater, the coroutine scope, the context and the UI state holders. Each
 * invocation forwards all of them unchanged.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Every invocation passes the same scope and state objects, so repeated refreshes share them
 * rather than getting fresh copies.
 */
internal class RefreshCatalogAction(
    private val epg: EpgController,
    private val scope: CoroutineScope,
    private val accountSession: MutableState<RemoteSession?>,
    private val catalog: CatalogController,
    private val updater: AppUpdater,
    private val updateApiBase: String,
    private val context: Context,
    private val errorMessage: MutableState<String?>,
    private val tvPlayback: ChannelPlayback,
    private val selectedChannel: MutableState<Channel?>,
    private val openedMovie: MutableState<Channel?>,
    private val openedSeries: MutableState<Channel?>,
    private val tvFullscreen: MutableState<Boolean>,
    private val activeSourceIds: MutableState<Set<String>>,
    private val deviceBlock: MutableState<DeviceCheckStore.Block?>,
    private val showAccountScreen: MutableState<Boolean>,
    private val checkingDevice: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The call is positional, so this argument list must track refreshCatalog's parameter
        // order exactly. The this. prefixes name the same fields as the bare names.
        refreshCatalog(
            epg,
            scope,
            this.accountSession,
            this.catalog,
            updater,
            updateApiBase,
            context,
            this.errorMessage,
            tvPlayback,
            this.selectedChannel,
            this.openedMovie,
            this.openedSeries,
            this.tvFullscreen,
            this.activeSourceIds,
            this.deviceBlock,
            this.showAccountScreen,
            this.checkingDevice,
        )
    }
}
