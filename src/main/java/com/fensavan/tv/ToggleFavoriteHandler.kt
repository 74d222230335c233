/*
 * Wraps toggleFavorite as a (Channel) -> Unit callback, binding the context, account session and
 * library state when it is built.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ToggleFavoriteHandler(
    private val context: Context,
    private val accountSession: MutableState<RemoteSession?>,
    private val librarySyncRequest: MutableIntState,
    private val catalogUserState: MutableState<CatalogUserState>
) : (Channel) -> Unit {

    override fun invoke(channel: Channel) {
            // The channel is the only argument supplied per call.
            toggleFavorite(context, accountSession, librarySyncRequest, catalogUserState, channel)
        }
}
