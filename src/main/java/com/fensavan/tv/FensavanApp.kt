package com.fensavan.tv

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The app's root: creates the controllers and the state holders once, restores the session and
 * the local state, keeps them in step (refresh, library sync, browse list, guide, preview) and
 * hands everything to [FensavanAppSurface]. [onSwitchLayout] is null where the layout is fixed.
 */
@Composable
fun FensavanApp(
    tvLayout: Boolean,
    resumeTick: Int,
    foreground: Boolean,
    onSwitchLayout: (() -> Unit)?,
    launcherIntent: Intent?,
    onLauncherIntentConsumed: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val catalog = remember { CatalogController(context, scope) }
    val epg = remember { EpgController(scope, GuideDatabase.get(context), catalog) }
    val updater = remember { AppUpdater(context, scope) }
    val vod = remember { VodDetailsController(scope, catalog) }
    val purchases = remember { PremiumPurchases(context, scope) }
    val tvPlayback = if (tvLayout) rememberChannelPlayback(scope) else null
    val updateApiBase = ServerConfig.url

    val accountSession = remember { mutableStateOf(ServerConfig.restoreSession(context)) }
    val email = accountSession.value?.email
    val catalogUserState = remember(email) { mutableStateOf(CatalogUserStateStore.load(context, email)) }
    val activeSourceIds = remember(email) { mutableStateOf(SourceSelectionStore.load(context, email)) }
    val deviceBlock = remember { mutableStateOf(accountSession.value?.let { DeviceCheckStore.block(context) }) }
    val features = remember { mutableStateOf(FeatureStore.load(context)) }
    val previewChannel = remember { mutableStateOf(LastChannelStore.load(context)) }
    // Opens again whenever the session goes: every sign-out lands on the account screen.
    val showAccountScreen = remember(email) { mutableStateOf(accountSession.value == null) }
    val clock = remember { mutableStateOf(System.currentTimeMillis()) }
    val librarySyncRequest = remember { mutableIntStateOf(0) }
    val tvFullscreen = remember { mutableStateOf(false) }
    val checkingDevice = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val selectedChannel = remember { mutableStateOf<Channel?>(null) }
    val openedMovie = remember { mutableStateOf<Channel?>(null) }
    val openedSeries = remember { mutableStateOf<Channel?>(null) }
    val showPremium = remember { mutableStateOf(false) }
    val premiumSection = remember { mutableStateOf<String?>(null) }
    val playStartAt = remember { mutableLongStateOf(0L) }
    val loading = remember { mutableStateOf(false) }
    val activeSection = remember { mutableStateOf("Live TV") }
    val showSources = remember { mutableStateOf(false) }
    val showGroups = remember { mutableStateOf(false) }
    val activeCategory = remember { mutableStateOf(ALL_GROUPS) }
    val searchQuery = remember { mutableStateOf("") }
    val editingSource = remember { mutableStateOf<CatalogSource?>(null) }
    val showAddFromPhone = remember { mutableStateOf(false) }
    val showAddDialog = remember { mutableStateOf(false) }

    val refresh = { loadAll: Boolean ->
        refreshCatalog(epg, scope, accountSession, catalog, updater, updateApiBase, context, errorMessage, tvPlayback, selectedChannel, openedMovie, openedSeries, tvFullscreen, activeSourceIds, deviceBlock, showAccountScreen, checkingDevice, loadAll = loadAll)
    }
    val openItem = OpenChannelRef(openedSeries, openedMovie, catalog, context, tvLayout, tvPlayback, premiumSection, showPremium, accountSession, librarySyncRequest, catalogUserState, previewChannel, tvFullscreen, playStartAt, selectedChannel)

    LaunchedEffect(Unit) {
        GuideTime.load(context)
        catalog.loadLocalState()
        epg.sourcesChanged()
    }
    LaunchedEffect(features.value.pictureInPicture) { PictureInPicture.enabled = features.value.pictureInPicture }
    // Every return to the app, and every sign-in, renews the session and the device check,
    // reloads the new and changed sources (all of them once a day) and syncs the library.
    // MainActivity counts the first resume as 1, so 0 is the composition before it.
    LaunchedEffect(resumeTick, email) {
        if (resumeTick == 0) return@LaunchedEffect
        updater.onResume()
        features.value = FeatureStore.refresh(context, updateApiBase)
        refresh(catalog.needsRefresh())
        librarySyncRequest.intValue++
    }
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000L)
            clock.value = System.currentTimeMillis()
        }
    }
    LaunchedEffect(librarySyncRequest.intValue, accountSession.value) {
        val session = accountSession.value ?: return@LaunchedEffect
        runCatching { withContext(Dispatchers.IO) { syncLibrary(context, session) } }
            .onSuccess { catalogUserState.value = it }
    }
    LaunchedEffect(activeSourceIds.value) { SourceSelectionStore.save(context, email, activeSourceIds.value) }

    val plan = catalog.plan?.effective()
    val previewLocked = plan?.canPlay("Live TV") == false
    val selectedSourceIds = activeSourceIds.value.filter { id -> catalog.sources.any { it.id == id } }.toSet()
    val sections = listOf("Live TV", "Movies", "Series") +
        listOfNotNull("Media".takeIf { catalog.sources.any { isMediaSource(it.type) } })
    val categories = listOf(ALL_GROUPS, FAVORITES_GROUP, RECENT_GROUP) + catalog.groups
    val tvLiveVisible = tvLayout && activeSection.value == "Live TV" && !showSources.value && updater.required == null &&
        deviceBlock.value == null && !showPremium.value && !showAccountScreen.value &&
        selectedChannel.value == null && openedMovie.value == null && openedSeries.value == null
    val phoneVideoFullScreen = !tvLayout && selectedChannel.value != null
    val guideFor = { channel: Channel -> epg.version; epg.nowAndNext(channel, clock.value) }

    LaunchedEffect(activeSection.value, selectedSourceIds, activeCategory.value, searchQuery.value, catalogUserState.value, catalog.dataVersion) {
        catalog.reload(activeSection.value, selectedSourceIds, activeCategory.value, searchQuery.value, catalogUserState.value)
    }
    // The preview plays while live TV shows and the app is in front.
    LaunchedEffect(tvPlayback, previewChannel.value, tvLiveVisible || tvFullscreen.value, foreground, previewLocked) {
        val channel = previewChannel.value
        if (channel != null && (tvLiveVisible || tvFullscreen.value) && foreground && !previewLocked) tvPlayback?.play(channel)
        else tvPlayback?.stop()
    }
    // The TV player floats in picture-in-picture while the preview or the full-screen player shows.
    if (tvPlayback != null && (tvLiveVisible || tvFullscreen.value)) OfferPictureInPicture(tvPlayback.player) { tvPlayback.reopen() }
    LaunchedEffect(launcherIntent) {
        val intent = launcherIntent ?: return@LaunchedEffect
        withContext(Dispatchers.IO) { LauncherProvider.resolve(context, intent) }?.let { channel ->
            if (tvLayout && channel.section == "Live TV") activeSection.value = "Live TV"
            openItem(channel)
        }
        onLauncherIntentConsumed()
    }
    DisposableEffect(updater) { AppUpdaterDisposable(updater) }
    DisposableEffect(purchases, accountSession.value) {
        purchases.connect(accountSession.value) { refresh(false) }
        PremiumPurchasesDisposable(purchases)
    }

    FensavanAppSurface(
        isTelevision = tvLayout,
        phoneVideoFullScreen = phoneVideoFullScreen,
        updater = updater,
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
    )()
}
