/*
 * Packs every reference that refreshCatalog needs into a no-argument function object, so callers
 * can pass a catalog refresh wherever a plain () -> Unit is expected. Each call forwards the same
 * stored references. Writes that refreshCatalog makes to the MutableState holders land in state
 * the caller already observes.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// The last three parameters keep their default values.
internal class RefreshCatalogHandler(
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
    private val checkingDevice: MutableState<Boolean>
) : () -> Unit {

    /**
     * The arguments are positional, so adding or reordering a field here must follow the parameter
     * order of refreshCatalog exactly.
     */
    override fun invoke() {
            // Nothing is copied. Each invocation hands over the same controllers, scope and state
            // holders that were given to the constructor.
            refreshCatalog(epg, scope, accountSession, catalog, updater, updateApiBase, context, errorMessage, tvPlayback, selectedChannel, openedMovie, openedSeries, tvFullscreen, activeSourceIds, deviceBlock, showAccountScreen, checkingDevice)
        }
}
