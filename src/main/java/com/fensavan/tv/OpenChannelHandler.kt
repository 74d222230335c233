/*
 * Wraps openChannel as a (Channel) -> Unit callback. Every other argument is fixed when the
 * handler is built, so the chosen channel is the only input supplied per call.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Holds the state holders themselves, not their values, so each call hands openChannel the same
 * objects the UI observes.
 */
internal class OpenChannelHandler(
    private val openedSeries: MutableState<Channel?>,
    private val openedMovie: MutableState<Channel?>,
    private val catalog: CatalogController,
    private val context: Context,
    private val isTelevision: Boolean,
    private val tvPlayback: ChannelPlayback,
    private val premiumSection: MutableState<String?>,
    private val showPremium: MutableState<Boolean>,
    private val accountSession: MutableState<RemoteSession?>,
    private val librarySyncRequest: MutableIntState,
    private val catalogUserState: MutableState<CatalogUserState>,
    private val previewChannel: MutableState<Channel?>,
    private val tvFullscreen: MutableState<Boolean>,
    private val playStartAt: MutableState<Long>,
    private val selectedChannel: MutableState<Channel?>
) : (Channel) -> Unit {

    override fun invoke(channel: Channel) {
            // The arguments are positional, so they must stay in openChannel's parameter order,
            // with channel last.
            openChannel(openedSeries, openedMovie, catalog, context, isTelevision, tvPlayback, premiumSection, showPremium, accountSession, librarySyncRequest, catalogUserState, previewChannel, tvFullscreen, playStartAt, selectedChannel, channel)
        }
}
