/*
 * Binds the app's shared state holders and controllers to openChannel so that a list or grid can
 * take a single `(Channel) -> Unit` callback. Because it keeps MutableState references rather than
 * snapshots of their values, each call reads and writes the current state. context, isTelevision
 * and tvPlayback stay as they were when the instance was built.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Function reference to `openChannel` bound to the app state. */
internal class OpenChannelRef(
    private val openedSeries: MutableState<Channel?>,
    private val openedMovie: MutableState<Channel?>,
    private val catalog: CatalogController,
    private val context: Context,
    private val isTelevision: Boolean,
    private val tvPlayback: ChannelPlayback?,
    private val premiumSection: MutableState<String?>,
    private val showPremium: MutableState<Boolean>,
    private val accountSession: MutableState<RemoteSession?>,
    private val librarySyncRequest: MutableIntState,
    private val catalogUserState: MutableState<CatalogUserState>,
    private val previewChannel: MutableState<Channel?>,
    private val tvFullscreen: MutableState<Boolean>,
    private val playStartAt: MutableState<Long>,
    private val selectedChannel: MutableState<Channel?>,
) : (Channel) -> Unit {
    /**
     * These are positional arguments, so their order must follow openChannel's parameter list.
     * Four of them share the type `MutableState<Channel?>`, so swapping two of those would still
     * compile.
     */
    override fun invoke(channel: Channel) =
        openChannel(
            this.openedSeries,
            this.openedMovie,
            this.catalog,
            context,
            isTelevision,
            tvPlayback,
            this.premiumSection,
            this.showPremium,
            this.accountSession,
            this.librarySyncRequest,
            this.catalogUserState,
            this.previewChannel,
            this.tvFullscreen,
            this.playStartAt,
            this.selectedChannel,
            channel,
        )
}
