/*
 * Draws the app's single active screen and any open source dialog on top of it, choosing the
 * screen from shared Compose state. FensavanAppContent builds a FensavanAppBody from the state
 * holders and controllers it receives, invokes it, and then draws SourceDialogs. The body tests
 * its conditions in a fixed priority order, and the first match wins. Each screen's callbacks
 * write back into the same MutableState objects, so a tap changes which branch the next
 * recomposition picks. Playback, sign-in and catalog refreshes go through shared helpers such as
 * playChannel, refreshCatalog and signIn.
 */
package com.fensavan.tv

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only references passed in by FensavanAppContent and has no state of its own. Every
 * MutableState field is the caller's own holder, so a write made here is seen by the caller and
 * triggers recomposition there.
 */
private class FensavanAppBody(
    private val updater: AppUpdater,
    private val isTelevision: Boolean,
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
) {
    
        // Emits exactly one screen per composition, taken from the first true branch of the when
        // below. The branches are a priority list: moving one up or down changes which screen
        // hides which. For example, with a pending required update and an open movie, only the
        // update screen is shown.
        @Composable
        operator fun invoke() {
            // The required update is read once, so the null check and the value passed to
            // UpdateRequiredScreen are the same object.
            val updateRequired = updater.required
            when {
                // A required update outranks every other screen, so nothing else is reachable
                // until it is cleared. The exit callback does nothing when context is not an
                // Activity.
                updateRequired != null -> UpdateRequiredScreen(
                    update = updateRequired,
                    phase = updater.phase,
                    tv = isTelevision,
                    onStart = { updater.start() },
                    onOpenSettings = { updater.openInstallPermissionSettings() },
                    onExit = {
                        (context as? Activity)?.finish()
                    },
                )
    
                // This branch applies only in picture-in-picture mode while the TV live preview is
                // visible outside fullscreen with a preview channel set. It then shows the bare
                // player filling the window, with no other interface. It ranks above the device
                // block screen.
                PictureInPicture.active && !tvFullscreen.value && tvLiveVisible && tvPlayback != null && previewChannel.value != null -> {
                    // The preview's player is drawn with no channel and with the last flag false.
                    PlaybackSurface(tvPlayback.player, null, Modifier.fillMaxSize(), false)
                }
    
                // The block screen needs both a block and a signed-in session. A block with no
                // session falls through to the later branches.
                deviceBlock.value != null && accountSession.value != null -> {
                    // The two non-null assertions rely on the check just above, since both values
                    // are read in the same composition.
                    val block = deviceBlock.value!!
                    val session = accountSession.value!!
                    DeviceBlockedScreen(
                        block = block,
                        email = session.email,
                        manageUrl = session.baseUrl.removeSuffix("/api").removePrefix("https://").removePrefix("http://") + "/login",
                        isTv = isTelevision,
                        checking = checkingDevice.value,
                        onRetry = {
                            checkingDevice.value = true
                            refreshCatalog(epg, scope, accountSession, catalog, updater, updateApiBase, context, errorMessage, tvPlayback, selectedChannel, openedMovie, openedSeries, tvFullscreen, activeSourceIds, deviceBlock, showAccountScreen, checkingDevice, loadAll = false)
                        },
                        onSignOut = {
                            // The session is read before the coroutine starts.
                            val currentSession = accountSession.value
                            scope.launch {
                                // Sign-out uses the captured session, so it acts on the account
                                // shown when the button was tapped even if accountSession changes
                                // before the coroutine runs. The signer object is built and
                                // invoked in one expression.
                                FensavanSignOut(currentSession, context, tvPlayback, catalog, selectedChannel, openedMovie, openedSeries, tvFullscreen, accountSession, activeSourceIds, deviceBlock, showAccountScreen, errorMessage)()
                            }
                        },
                    )
                }
    
                // Fullscreen TV needs both a playback object and a preview channel. With no
                // preview channel, the fullscreen flag alone shows nothing, and control falls
                // through to the later branches.
                tvFullscreen.value && tvPlayback != null && previewChannel.value != null -> {
                    // The guide follows the channel actually loaded in tvPlayback, not
                    // previewChannel. When playback has no channel, the guide is a pair of nulls.
                    val liveGuide = tvPlayback.channel?.let(guideFor) ?: (null to null)
                    // Zapping is limited to items whose section is exactly "Live TV". On each zap,
                    // the preview channel is set and the play is recorded for the session's email,
                    // or for a null email when signed out. The librarySyncRequest counter is
                    // raised, the returned user state is stored, and the channel is saved as the
                    // last one watched.
                    TvFullscreenPlayer(
                        playback = tvPlayback,
                        guide = liveGuide,
                        now = clock.value,
                        channels = catalog.items.filter { it.section == "Live TV" },
                        onZap = { channel ->
                            previewChannel.value = channel
                            val session = accountSession.value
                            val updated = CatalogUserStateStore.recordPlay(context, session?.email, channel)
                            librarySyncRequest.intValue++
                            catalogUserState.value = updated
                            LastChannelStore.save(context, channel)
                        },
                        onBack = { tvFullscreen.value = false },
                    )
                }
    
                // The premium screen needs a loaded plan. When showPremium is true but
                // catalog.plan is null, the flag is ignored and a later branch is shown.
                showPremium.value && catalog.plan != null -> {
                    // Buying does nothing unless there is a session and context is an Activity,
                    // because purchases.buy receives both.
                    GetPremiumScreen(
                        plan = catalog.plan!!.effective(),
                        feature = premiumSection.value,
                        account = accountSession.value?.email,
                        wide = isTelevision,
                        onDismiss = { showPremium.value = false },
                        purchases = purchases,
                        onBuy = { accountSession.value?.let { session -> (context as? Activity)?.let { activity -> purchases.buy(activity, session) } } },
                    )
                }
    
                // The player ranks above the movie and series screens, so playing an episode or a
                // movie covers its details screen until onClose clears selectedChannel.
                selectedChannel.value != null -> {
                    // requireNotNull restates the branch's own check and turns the value into a
                    // non-null Channel.
                    val channel = requireNotNull(selectedChannel.value)
                    // shouldPlay follows the foreground flag, so the player is told to stop
                    // playing when the app is not in the foreground. resumeMs comes from
                    // playStartAt, which the play helpers receive.
                    PlayerScreen(
                        channel = channel,
                        isTelevision = isTelevision,
                        shouldPlay = foreground,
                        programmes = guideFor(channel),
                        schedule = run {
                            // The version value is discarded. The read is here only so that a
                            // change to epg.version, if it is observable state, recomposes this
                            // branch and fetches a fresh schedule.
                            epg.version
                            // The full schedule for the channel is passed alongside the
                            // now-and-next pair from guideFor.
                            epg.fullSchedule(channel)
                        },
                        now = clock.value,
                        resumeMs = playStartAt.value,
                        mediaAccess = remember(channel) { catalog.mediaAccess(channel) },
                        nextMedia = mediaNeighbour(catalog, channel, 1)?.let { next ->
                            { playNextChannel(next, catalog, context, isTelevision, tvPlayback, premiumSection, showPremium, accountSession, librarySyncRequest, catalogUserState, previewChannel, tvFullscreen, playStartAt, selectedChannel) }
                        },
                        previousMedia = mediaNeighbour(catalog, channel, -1)?.let { previous ->
                            { playPreviousChannel(previous, catalog, context, isTelevision, tvPlayback, premiumSection, showPremium, accountSession, librarySyncRequest, catalogUserState, previewChannel, tvFullscreen, playStartAt, selectedChannel) }
                        },
                        onClose = { selectedChannel.value = null },
                    )
                }
    
                // favorite is computed from the current user state at composition, while
                // isFavorite lets the screen check other movies it lists. onPlay reads openedMovie
                // at tap time, so it plays whichever movie onSelectMovie last opened, starting at
                // the startMs the screen supplies.
                openedMovie.value != null -> MovieDetailsScreen(
                    movie = requireNotNull(openedMovie.value),
                    vod = vod,
                    isTelevision = isTelevision,
                    favorite = CatalogUserStateStore.isFavorite(catalogUserState.value, openedMovie.value!!),
                    isFavorite = { CatalogUserStateStore.isFavorite(catalogUserState.value, it) },
                    onFavorite = movieFavoriteAction(context, accountSession, librarySyncRequest, catalogUserState),
                    onCatalog = movieCatalogAction(catalog),
                    onSelectMovie = { requested -> openedMovie.value = requested },
                    onPlay = { startMs -> playChannel(catalog, context, isTelevision, tvPlayback, premiumSection, showPremium, accountSession, librarySyncRequest, catalogUserState, previewChannel, tvFullscreen, playStartAt, selectedChannel, openedMovie.value!!, startMs) },
                    onBack = { openedMovie.value = null },
                )
    
                // The series screen ranks below the player and the movie screen, so a movie opened
                // at the same time hides it.
                openedSeries.value != null -> {
                    // The non-null assertion relies on the branch condition read in the same
                    // composition.
                    val series = openedSeries.value!!
                    // An Xtream config is built only when xtreamSeriesId is present and does not
                    // start with "m3u:". For a null id, the safe call yields null, and null ==
                    // false is false, so takeIf returns null. A series whose source has no config
                    // also gets a null config.
                    val seriesConfig = series.takeIf { it.xtreamSeriesId?.startsWith("m3u:") == false }
                        ?.sourceId?.let { catalog.sourceConfig(it) }?.let { XtreamConfig.from(it) }
                    // Each episode is played from the position saved for it in ResumeStore, so
                    // reopening an episode resumes it.
                    SeriesScreen(
                        series = series,
                        xtream = seriesConfig,
                        vod = vod,
                        isTelevision = isTelevision,
                        onBack = { openedSeries.value = null },
                        onPlaySeriesEpisode = { episode ->
                            playChannel(catalog, context, isTelevision, tvPlayback, premiumSection, showPremium, accountSession, librarySyncRequest, catalogUserState, previewChannel, tvFullscreen, playStartAt, selectedChannel, episode, ResumeStore.load(context, episode))
                        },
                        onCatalog = seriesEpisodesAction(catalog),
                    )
                }
    
                // The account screen ranks below every player and details screen, so an open movie
                // hides a pending sign-in. Both password and QR sign-in use the shared
                // deviceBlock, accountSession and errorMessage holders.
                showAccountScreen.value -> AccountAccessScreen(
                        isTelevision = isTelevision,
                        loading = loading.value,
                        error = errorMessage.value,
                        qrLogin = features.value.qrLogin,
                        onQrSignedIn = SignedInHandler(context, deviceBlock, accountSession, showAccountScreen, errorMessage),
                        onClose = { showAccountScreen.value = false },
                        onSignIn = { server, email, password, createAccount, qrRequested -> signInFromDevice(scope, loading, errorMessage, context, deviceBlock, accountSession, showAccountScreen, server, email, password, createAccount, qrRequested) },
                    )
    
                // The TV and phone homes share most callbacks, with these differences. The TV asks
                // the EPG for previewChannel first, while the phone asks for selectedChannel. The
                // TV loads shelves through televisionCatalogAction, while the phone uses loadShelf
                // and phoneLoadAction. onAdd can open add-from-phone only on TV, when the
                // playlistQr feature is on. On both, a set errorMessage is shown in place of
                // catalog.message. Changing section resets sources, groups, category, search and
                // the catalog message. Toggling a source rebuilds the set from selectedSourceIds:
                // for example, {a, b} becomes {a} when b is toggled, and {a, b, c} when c is
                // toggled. A null source clears the set to empty. Choosing a category clears the
                // search only in "Live TV".
                isTelevision -> TelevisionHomeScreen(
                    onSwitchLayout = onSwitchLayout,
                    tvPlayback = tvPlayback,
                    previewLocked = previewLocked,
                    catalog = catalog.items,
                    summaries = catalog.summaries,
                    activeSection = activeSection.value,
                    sections = sections,
                    showSources = showSources.value,
                    showGroups = showGroups.value,
                    sources = selectedSourceIds,
                    categories = categories,
                    activeCategory = activeCategory.value,
                    query = searchQuery.value,
                    onSearch = { query -> searchQuery.value = query },
                    isFavorite = { CatalogUserStateStore.isFavorite(catalogUserState.value, it) },
                    onFavorite = homeFavoriteAction(context, accountSession, librarySyncRequest, catalogUserState),
                    message = errorMessage.value ?: catalog.message,
                    progress = catalog.progress ?: catalog.vodProgress,
                    loads = catalog.loads,
                    onEdit = { source -> errorMessage.value = null; editingSource.value = source },
                    emptyNotice = catalog.browseHint,
                    nowAndNext = { guideFor(it) },
                    programmes = { channel -> epg.version; epg.schedule(channel, clock.value) },
                    request = { list -> epg.request(listOfNotNull(previewChannel.value) + list) },
                    now = clock.value,
                    plan = catalog.plan?.effective(),
                    onGetPremium = {
                        premiumSection.value = null
                        showPremium.value = true
                    },
                    loadingItems = catalog.loadingItems,
                    endReached = catalog.endReached,
                    vod = vod,
                    shelf = televisionCatalogAction(catalog),
                    syncing = catalog.syncing,
                    onRefresh = { refreshCatalog(epg, scope, accountSession, catalog, updater, updateApiBase, context, errorMessage, tvPlayback, selectedChannel, openedMovie, openedSeries, tvFullscreen, activeSourceIds, deviceBlock, showAccountScreen, checkingDevice, sourceId = it) },
                    loadMore = { category -> refreshCatalog(epg, scope, accountSession, catalog, updater, updateApiBase, context, errorMessage, tvPlayback, selectedChannel, openedMovie, openedSeries, tvFullscreen, activeSourceIds, deviceBlock, showAccountScreen, checkingDevice, category = category) },
                    onSection = { value -> activeSection.value = value; showSources.value = false; showGroups.value = false; activeCategory.value = ALL_GROUPS; searchQuery.value = ""; catalog.clearMessage() },
                    onShowSources = { showSources.value = true; showGroups.value = false },
                    onToggleGroups = { showGroups.value = !showGroups.value },
                    onToggleSource = { sourceId -> activeSourceIds.value = when { sourceId == null -> emptySet(); selectedSourceIds.contains(sourceId) -> selectedSourceIds - sourceId; else -> selectedSourceIds + sourceId }; showGroups.value = false; activeCategory.value = ALL_GROUPS },
                    onCategory = { category -> activeCategory.value = category; showGroups.value = false; if (activeSection.value == "Live TV") searchQuery.value = "" },
                    onSelect = { channel -> openChannel(openedSeries, openedMovie, catalog, context, isTelevision, tvPlayback, premiumSection, showPremium, accountSession, librarySyncRequest, catalogUserState, previewChannel, tvFullscreen, playStartAt, selectedChannel, channel) },
                    onAdd = { if (accountSession.value == null) showAccountScreen.value = true else if (features.value.playlistQr) showAddFromPhone.value = true else showAddDialog.value = true },
                    onWatchPreview = { if (previewLocked) { premiumSection.value = "Live TV"; showPremium.value = true } else if (previewChannel.value != null) tvFullscreen.value = true },
                )
    
                else -> PhoneHomeScreen(
                    onSwitchLayout = onSwitchLayout,
                    catalog = catalog.items,
                    summaries = catalog.summaries,
                    activeSection = activeSection.value,
                    sections = sections,
                    showSources = showSources.value,
                    showGroups = showGroups.value,
                    sources = selectedSourceIds,
                    categories = categories,
                    activeCategory = activeCategory.value,
                    query = searchQuery.value,
                    onSearch = { query -> searchQuery.value = query },
                    isFavorite = { CatalogUserStateStore.isFavorite(catalogUserState.value, it) },
                    onFavorite = homeFavoriteAction(context, accountSession, librarySyncRequest, catalogUserState),
                    message = errorMessage.value ?: catalog.message,
                    progress = catalog.progress ?: catalog.vodProgress,
                    loads = catalog.loads,
                    onEdit = { source -> errorMessage.value = null; editingSource.value = source },
                    emptyNotice = catalog.browseHint,
                    nowAndNext = { guideFor(it) },
                    request = { list -> epg.request(listOfNotNull(selectedChannel.value) + list) },
                    now = clock.value,
                    plan = catalog.plan?.effective(),
                    onGetPremium = {
                        premiumSection.value = null
                        showPremium.value = true
                    },
                    loadingItems = catalog.loadingItems,
                    endReached = catalog.endReached,
                    shelf = { section -> loadShelf(catalog, section) },
                    loadFirst = phoneLoadAction(catalog),
                    syncing = catalog.syncing,
                    onRefresh = { refreshCatalog(epg, scope, accountSession, catalog, updater, updateApiBase, context, errorMessage, tvPlayback, selectedChannel, openedMovie, openedSeries, tvFullscreen, activeSourceIds, deviceBlock, showAccountScreen, checkingDevice, sourceId = it) },
                    loadMore = { category -> refreshCatalog(epg, scope, accountSession, catalog, updater, updateApiBase, context, errorMessage, tvPlayback, selectedChannel, openedMovie, openedSeries, tvFullscreen, activeSourceIds, deviceBlock, showAccountScreen, checkingDevice, category = category) },
                    onSection = { value -> activeSection.value = value; showSources.value = false; showGroups.value = false; activeCategory.value = ALL_GROUPS; searchQuery.value = ""; catalog.clearMessage() },
                    onShowSources = { showSources.value = true; showGroups.value = false },
                    onToggleGroups = { showGroups.value = !showGroups.value },
                    onToggleSource = { sourceId -> activeSourceIds.value = when { sourceId == null -> emptySet(); selectedSourceIds.contains(sourceId) -> selectedSourceIds - sourceId; else -> selectedSourceIds + sourceId }; showGroups.value = false; activeCategory.value = ALL_GROUPS },
                    onCategory = { category -> activeCategory.value = category; showGroups.value = false; if (activeSection.value == "Live TV") searchQuery.value = "" },
                    onSelect = { channel -> openChannel(openedSeries, openedMovie, catalog, context, isTelevision, tvPlayback, premiumSection, showPremium, accountSession, librarySyncRequest, catalogUserState, previewChannel, tvFullscreen, playStartAt, selectedChannel, channel) },
                    onAdd = { if (accountSession.value == null) showAccountScreen.value = true else showAddDialog.value = true },
                )
            }
        }

        // The parameters shadow the fields of the same names, so this helper uses only what the
        // call site passes in.
        private fun playNextChannel(channel: Channel, catalog: CatalogController, context: Context, isTelevision: Boolean, tvPlayback: ChannelPlayback?, premiumSection: MutableState<String?>, showPremium: MutableState<Boolean>, accountSession: MutableState<RemoteSession?>, librarySyncRequest: MutableIntState, catalogUserState: MutableState<CatalogUserState>, previewChannel: MutableState<Channel?>, tvFullscreen: MutableState<Boolean>, playStartAt: MutableState<Long>, selectedChannel: MutableState<Channel?>) {
            // No start position is passed, so resuming is left to playChannel's own handling.
            playChannel(
                catalog = catalog,
                context = context,
                isTelevision = isTelevision,
                tvPlayback = tvPlayback,
                premiumSection = premiumSection,
                showPremium = showPremium,
                accountSession = accountSession,
                librarySyncRequest = librarySyncRequest,
                catalogUserState = catalogUserState,
                previewChannel = previewChannel,
                tvFullscreen = tvFullscreen,
                playStartAt = playStartAt,
                selectedChannel = selectedChannel,
                channel = channel,
            )
            // After starting playback, more items are requested when mediaNeighbour finds nothing
            // five places ahead. For example, playing the third item from the end of the loaded
            // list triggers loadMore, so Next keeps having a target.
            if (mediaNeighbour(catalog, channel, 5) == null) catalog.loadMore()
        }

        // This works like playNextChannel but never loads more items, because stepping back only
        // reaches items that are already loaded.
        private fun playPreviousChannel(channel: Channel, catalog: CatalogController, context: Context, isTelevision: Boolean, tvPlayback: ChannelPlayback?, premiumSection: MutableState<String?>, showPremium: MutableState<Boolean>, accountSession: MutableState<RemoteSession?>, librarySyncRequest: MutableIntState, catalogUserState: MutableState<CatalogUserState>, previewChannel: MutableState<Channel?>, tvFullscreen: MutableState<Boolean>, playStartAt: MutableState<Long>, selectedChannel: MutableState<Channel?>) {
            // As with Next, no start position is given here.
            playChannel(
                catalog = catalog,
                context = context,
                isTelevision = isTelevision,
                tvPlayback = tvPlayback,
                premiumSection = premiumSection,
                showPremium = showPremium,
                accountSession = accountSession,
                librarySyncRequest = librarySyncRequest,
                catalogUserState = catalogUserState,
                previewChannel = previewChannel,
                tvFullscreen = tvFullscreen,
                playStartAt = playStartAt,
                selectedChannel = selectedChannel,
                channel = channel,
            )
        }

        // Runs when the account screen submits a server, credentials and the create-account and QR
        // flags. The same loading and errorMessage holders are handed to signIn.
        private fun signInFromDevice(scope: CoroutineScope, loading: MutableState<Boolean>, errorMessage: MutableState<String?>, context: Context, deviceBlock: MutableState<DeviceCheckStore.Block?>, accountSession: MutableState<RemoteSession?>, showAccountScreen: MutableState<Boolean>, backendUrl: String, email: String, password: String, createAccount: Boolean, qrRequested: Boolean) {
            // The loading flag is set before the coroutine starts, so the screen shows progress in
            // the same frame as the tap.
            loading.value = true
            // A stale error is cleared up front, so an earlier failure is not shown while this
            // attempt runs.
            errorMessage.value = null
            // signIn is a suspend call, so it runs in the caller's scope instead of blocking
            // composition.
            scope.launch {
                // Arguments are passed in signIn's own order, which differs from this helper's
                // parameter order.
                signIn(backendUrl, email, password, createAccount, context, deviceBlock, accountSession, showAccountScreen, errorMessage, loading, qrRequested)
            }
        }

        // A suspend function that passes the phone home's shelf requests straight to catalog.shelf
        // for the given section.
        internal suspend fun loadShelf(catalog: CatalogController, section: String) = catalog.shelf(section)

}

/**
 * The content of [FensavanAppSurface]: the one screen [FensavanAppBody] picks, and above it the
 * source dialog that is open (add a source, add from a phone, edit a source).
 */
@Composable
internal fun FensavanAppContent(
    updater: AppUpdater,
    isTelevision: Boolean,
    context: Context,
    tvLiveVisible: Boolean,
    tvPlayback: ChannelPlayback?,
    accountSession: MutableState<RemoteSession?>,
    epg: EpgController,
    scope: CoroutineScope,
    catalog: CatalogController,
    updateApiBase: String,
    activeSourceIds: MutableState<Set<String>>,
    deviceBlock: MutableState<DeviceCheckStore.Block?>,
    guideFor: (Channel) -> Pair<Programme?, Programme?>,
    catalogUserState: MutableState<CatalogUserState>,
    purchases: PremiumPurchases,
    foreground: Boolean,
    vod: VodDetailsController,
    onSwitchLayout: (() -> Unit)?,
    previewLocked: Boolean,
    sections: List<String>,
    selectedSourceIds: Set<String>,
    categories: List<String>,
    tvFullscreen: MutableState<Boolean>,
    previewChannel: MutableState<Channel?>,
    checkingDevice: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    selectedChannel: MutableState<Channel?>,
    openedMovie: MutableState<Channel?>,
    openedSeries: MutableState<Channel?>,
    showAccountScreen: MutableState<Boolean>,
    clock: MutableState<Long>,
    librarySyncRequest: MutableIntState,
    showPremium: MutableState<Boolean>,
    premiumSection: MutableState<String?>,
    playStartAt: MutableState<Long>,
    loading: MutableState<Boolean>,
    features: MutableState<AppFeatures>,
    activeSection: MutableState<String>,
    showSources: MutableState<Boolean>,
    showGroups: MutableState<Boolean>,
    activeCategory: MutableState<String>,
    searchQuery: MutableState<String>,
    editingSource: MutableState<CatalogSource?>,
    showAddFromPhone: MutableState<Boolean>,
    showAddDialog: MutableState<Boolean>,
) {
    // A new body is built on every composition and invoked at once. Rebuilding loses nothing,
    // because all of its state lives in the holders passed in here.
    FensavanAppBody(updater, isTelevision, context, tvLiveVisible, tvPlayback, accountSession, epg, scope, catalog, updateApiBase, activeSourceIds, deviceBlock, guideFor, catalogUserState, purchases, foreground, vod, onSwitchLayout, previewLocked, sections, selectedSourceIds, categories, tvFullscreen, previewChannel, checkingDevice, errorMessage, selectedChannel, openedMovie, openedSeries, showAccountScreen, clock, librarySyncRequest, showPremium, premiumSection, playStartAt, loading, features, activeSection, showSources, showGroups, activeCategory, searchQuery, editingSource, showAddFromPhone, showAddDialog)()
    // The dialogs are emitted after the body, so they draw above whichever screen it chose. When a
    // dialog hands back a source id, only that source is refreshed through refreshCatalog.
    SourceDialogs(catalog, epg, accountSession, deviceBlock, showAccountScreen, errorMessage, loading, editingSource, showAddFromPhone, showAddDialog) { sourceId ->
        refreshCatalog(epg, scope, accountSession, catalog, updater, updateApiBase, context, errorMessage, tvPlayback, selectedChannel, openedMovie, openedSeries, tvFullscreen, activeSourceIds, deviceBlock, showAccountScreen, checkingDevice, sourceId = sourceId)
    }
}
