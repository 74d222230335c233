/*
 * Composes the app's root Material surface and passes every controller, callback and state holder
 * it was built with to FensavanAppContent unchanged. The class is itself a value of the composable
 * function type, so one instance can be handed on wherever `@Composable () -> Unit` content is
 * expected. Plain values such as isTelevision, foreground or sections are fixed for the life of
 * the instance. The MutableState holders are shared with whoever built it, so writes made inside
 * the content are seen by every other reader of the same holder. Only the padding and the two
 * colours depend on device kind and playback mode; everything else is passed straight through.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

/** Root surface of [FensavanApp]; adds safe-drawing padding on phones outside full-screen video and picture-in-picture. */
internal class FensavanAppSurface(
    private val isTelevision: Boolean,
    private val phoneVideoFullScreen: Boolean,
    private val updater: AppUpdater,
    private val context: Context,
    private val tvLiveVisible: Boolean,
    private val tvPlayback: ChannelPlayback?,
    private val accountSession: MutableState<RemoteSession?>,
    private val epg: EpgController,
    private val scope: CoroutineScope,
    private val catalog: CatalogController,
    private val updateApiBase: String,
    private val activeSourceIds: MutableState<Set<String>>,
    private val deviceBlock: MutableState<DeviceCheckStore.Block?>,
    private val guideFor: (Channel) -> Pair<Programme?, Programme?>,
    private val catalogUserState: MutableState<CatalogUserState>,
    private val purchases: PremiumPurchases,
    private val foreground: Boolean,
    private val vod: VodDetailsController,
    private val onSwitchLayout: (() -> Unit)?,
    private val previewLocked: Boolean,
    private val sections: List<String>,
    private val selectedSourceIds: Set<String>,
    private val categories: List<String>,
    private val tvFullscreen: MutableState<Boolean>,
    private val previewChannel: MutableState<Channel?>,
    private val checkingDevice: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val selectedChannel: MutableState<Channel?>,
    private val openedMovie: MutableState<Channel?>,
    private val openedSeries: MutableState<Channel?>,
    private val showAccountScreen: MutableState<Boolean>,
    private val clock: MutableState<Long>,
    private val librarySyncRequest: MutableIntState,
    private val showPremium: MutableState<Boolean>,
    private val premiumSection: MutableState<String?>,
    private val playStartAt: MutableState<Long>,
    private val loading: MutableState<Boolean>,
    private val features: MutableState<AppFeatures>,
    private val activeSection: MutableState<String>,
    private val showSources: MutableState<Boolean>,
    private val showGroups: MutableState<Boolean>,
    private val activeCategory: MutableState<String>,
    private val searchQuery: MutableState<String>,
    private val editingSource: MutableState<CatalogSource?>,
    private val showAddFromPhone: MutableState<Boolean>,
    private val showAddDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    // The override must carry @Composable to match the composable function type the class
    // implements, and without it the body could not call Surface or any other composable.
    @Composable
    override fun invoke() {
        // fillMaxSize makes the surface cover the whole window. Material3 Surface supplies
        // contentColor as the default colour for text and icons inside it unless they set their
        // own: white on ink for television, phoneInk on phoneCanvas for phones.
        Surface(
            modifier =
                Modifier.fillMaxSize().then(
                    if (isTelevision || phoneVideoFullScreen || PictureInPicture.active) {
                        // A bare Modifier adds nothing, so then() leaves only fillMaxSize and the
                        // content runs edge to edge under the system bars and cutouts. For
                        // example, a television, or a phone in full-screen video or an active
                        // picture-in-picture window, makes the condition true and takes this
                        // branch.
                        Modifier
                    } else {
                        // Only a phone that is in neither full-screen video nor picture-in-picture
                        // gets here, because all three checks are false. safeDrawingPadding insets
                        // the content by the system bars, the display cutout and the on-screen
                        // keyboard so that controls are not drawn beneath them.
                        Modifier.safeDrawingPadding()
                    },
                ),
            color = if (isTelevision) ink else phoneCanvas,
            contentColor = if (isTelevision) Color.White else phoneInk,
        ) {
            // Arguments are passed by name, so they pair by parameter name and not by position. A
            // new state holder must be added both to this class's constructor and to this call
            // before it reaches the content.
            FensavanAppContent(
                updater = updater,
                isTelevision = isTelevision,
                context = context,
                tvLiveVisible = tvLiveVisible,
                tvPlayback = tvPlayback,
                accountSession = accountSession,
                epg = epg,
                scope = scope,
                catalog = catalog,
                updateApiBase = updateApiBase,
                activeSourceIds = activeSourceIds,
                deviceBlock = deviceBlock,
                guideFor = guideFor,
                catalogUserState = catalogUserState,
                purchases = purchases,
                foreground = foreground,
                vod = vod,
                onSwitchLayout = onSwitchLayout,
                previewLocked = previewLocked,
                sections = sections,
                selectedSourceIds = selectedSourceIds,
                categories = categories,
                tvFullscreen = tvFullscreen,
                previewChannel = previewChannel,
                checkingDevice = checkingDevice,
                errorMessage = errorMessage,
                selectedChannel = selectedChannel,
                openedMovie = openedMovie,
                openedSeries = openedSeries,
                showAccountScreen = showAccountScreen,
                clock = clock,
                librarySyncRequest = librarySyncRequest,
                showPremium = showPremium,
                premiumSection = premiumSection,
                playStartAt = playStartAt,
                loading = loading,
                features = features,
                activeSection = activeSection,
                showSources = showSources,
                showGroups = showGroups,
                activeCategory = activeCategory,
                searchQuery = searchQuery,
                editingSource = editingSource,
                showAddFromPhone = showAddFromPhone,
                showAddDialog = showAddDialog,
            )
        }
    }
}
