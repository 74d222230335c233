package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The app root's actions, shared by FensavanApp, FensavanAppBody and the holders that bind them
// (OpenChannelRef, ToggleFavoriteRef).

/**
 * Syncs with the backend (plan, playlists, device check), then loads every source when [loadAll],
 * else only the new and changed ones, or only [sourceId] when given. An ended session signs out;
 * a refused device shows the block; the update check follows. With [category], the browse list
 * of that category only loads its next page.
 */
internal fun refreshCatalog(
    epg: EpgController,
    scope: CoroutineScope,
    accountSession: MutableState<RemoteSession?>,
    catalog: CatalogController,
    updater: AppUpdater,
    updateApiBase: String,
    context: Context,
    errorMessage: MutableState<String?>,
    tvPlayback: ChannelPlayback?,
    selectedChannel: MutableState<Channel?>,
    openedMovie: MutableState<Channel?>,
    openedSeries: MutableState<Channel?>,
    tvFullscreen: MutableState<Boolean>,
    activeSourceIds: MutableState<Set<String>>,
    deviceBlock: MutableState<DeviceCheckStore.Block?>,
    showAccountScreen: MutableState<Boolean>,
    checkingDevice: MutableState<Boolean>,
    loadAll: Boolean = true,
    category: String? = null,
    sourceId: String? = null,
) {
    if (category != null) {
        catalog.loadMore()
        return
    }
    val session = accountSession.value
    scope.launch {
        if (session != null) {
            try {
                catalog.refresh(session, full = loadAll, onlySourceId = sourceId)
                errorMessage.value = null
                if (sourceId != null) epg.refreshSource(sourceId) else epg.sourcesChanged()
            } catch (error: RemoteApiException) {
                if (error.code == "SESSION_ENDED") {
                    // The session is gone on the server, so there is no device to unregister.
                    FensavanSignOut(null, context, tvPlayback, catalog, selectedChannel, openedMovie, openedSeries, tvFullscreen, accountSession, activeSourceIds, deviceBlock, showAccountScreen, errorMessage)()
                }
                errorMessage.value = error.message
            } catch (error: Exception) {
                errorMessage.value = error.message ?: "Could not reach the Fensavan server."
            }
            if (accountSession.value != null) deviceBlock.value = DeviceCheckStore.block(context)
        }
        checkingDevice.value = false
        updater.check(updateApiBase)
    }
}

/**
 * Opens what was picked: a series or a movie opens its details; on TV a live channel goes to the
 * preview, and to full screen when it is already previewed; everything else plays from its
 * resume point.
 */
internal fun openChannel(
    openedSeries: MutableState<Channel?>,
    openedMovie: MutableState<Channel?>,
    catalog: CatalogController,
    context: Context,
    isTelevision: Boolean,
    tvPlayback: ChannelPlayback?,
    premiumSection: MutableState<String?>,
    showPremium: MutableState<Boolean>,
    accountSession: MutableState<RemoteSession?>,
    librarySyncRequest: MutableIntState,
    catalogUserState: MutableState<CatalogUserState>,
    previewChannel: MutableState<Channel?>,
    tvFullscreen: MutableState<Boolean>,
    playStartAt: MutableState<Long>,
    selectedChannel: MutableState<Channel?>,
    channel: Channel,
) {
    when {
        channel.section == "Series" -> openedSeries.value = channel
        channel.section == "Movies" -> openedMovie.value = channel
        isTelevision && tvPlayback != null && channel.section == "Live TV" &&
            previewChannel.value?.let(::key) == key(channel) &&
            catalog.plan?.effective()?.canPlay(channel.section) != false -> tvFullscreen.value = true
        else -> playChannel(catalog, context, isTelevision, tvPlayback, premiumSection, showPremium, accountSession, librarySyncRequest, catalogUserState, previewChannel, tvFullscreen, playStartAt, selectedChannel, channel, ResumeStore.load(context, channel))
    }
}

/**
 * Plays [channel] when the plan allows its section, else opens Get Premium for that section. The
 * play is recorded as recent; on TV a live channel plays in the preview, anything else in the
 * player from [startMs].
 */
internal fun playChannel(
    catalog: CatalogController,
    context: Context,
    isTelevision: Boolean,
    tvPlayback: ChannelPlayback?,
    premiumSection: MutableState<String?>,
    showPremium: MutableState<Boolean>,
    accountSession: MutableState<RemoteSession?>,
    librarySyncRequest: MutableIntState,
    catalogUserState: MutableState<CatalogUserState>,
    previewChannel: MutableState<Channel?>,
    tvFullscreen: MutableState<Boolean>,
    playStartAt: MutableState<Long>,
    selectedChannel: MutableState<Channel?>,
    channel: Channel,
    startMs: Long = 0L,
) {
    if (catalog.plan?.effective()?.canPlay(channel.section) == false) {
        premiumSection.value = channel.section
        showPremium.value = true
        return
    }
    catalogUserState.value = CatalogUserStateStore.recordPlay(context, accountSession.value?.email, channel)
    librarySyncRequest.intValue++
    if (isTelevision && tvPlayback != null && channel.section == "Live TV") {
        // FensavanApp plays the preview channel while live TV shows.
        previewChannel.value = channel
        LastChannelStore.save(context, channel)
    } else {
        tvFullscreen.value = false
        playStartAt.value = startMs
        selectedChannel.value = channel
    }
}

/** The media item [offset] places from [channel] in the loaded list, or null. */
internal fun mediaNeighbour(catalog: CatalogController, channel: Channel, offset: Int): Channel? {
    if (channel.section != "Media") return null
    val index = catalog.items.indexOfFirst { key(it) == key(channel) }
    return if (index < 0) null else catalog.items.getOrNull(index + offset)
}

/** Adds [channel] to the favourites or takes it out, and asks for a library sync. */
internal fun toggleFavorite(
    context: Context,
    accountSession: MutableState<RemoteSession?>,
    librarySyncRequest: MutableIntState,
    catalogUserState: MutableState<CatalogUserState>,
    channel: Channel,
) {
    catalogUserState.value = CatalogUserStateStore.toggleFavorite(context, accountSession.value?.email, channel)
    librarySyncRequest.intValue++
}

/** The favourite toggle of the details screens. */
internal fun movieFavoriteAction(
    context: Context,
    accountSession: MutableState<RemoteSession?>,
    librarySyncRequest: MutableIntState,
    catalogUserState: MutableState<CatalogUserState>,
): (Channel) -> Unit = ToggleFavoriteRef(context, accountSession, librarySyncRequest, catalogUserState)

/** The favourite toggle of the home screens. */
internal fun homeFavoriteAction(
    context: Context,
    accountSession: MutableState<RemoteSession?>,
    librarySyncRequest: MutableIntState,
    catalogUserState: MutableState<CatalogUserState>,
): (Channel) -> Unit = movieFavoriteAction(context, accountSession, librarySyncRequest, catalogUserState)

/** Similar titles for the movie details. */
internal fun movieCatalogAction(catalog: CatalogController): suspend (Channel) -> List<Channel> =
    { movie -> catalog.similar(movie) }

/** Episodes of an M3U series for the series screen. */
internal fun seriesEpisodesAction(catalog: CatalogController): suspend (Channel) -> List<Channel> =
    { series -> catalog.m3uEpisodes(series) }

/** One shelf of a section for the TV browser. */
internal fun televisionCatalogAction(catalog: CatalogController): suspend (String) -> List<Channel> =
    ShelfLoader(catalog)

/** The next page of the phone's lists. */
internal fun phoneLoadAction(catalog: CatalogController): () -> Unit = LoadMoreRef(catalog)
