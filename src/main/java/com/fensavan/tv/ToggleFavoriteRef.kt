/*
 * Adapts toggleFavorite to a `(Channel) -> Unit` callback by keeping the context, session and
 * library state it needs.
 */
package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Function reference to `toggleFavorite` bound to the app state. */
internal class ToggleFavoriteRef(
    private val context: Context,
    private val accountSession: MutableState<RemoteSession?>,
    private val librarySyncRequest: MutableIntState,
    private val catalogUserState: MutableState<CatalogUserState>,
) : (Channel) -> Unit {
    /**
     * The holders are read when the call happens, so the current session and user state are used,
     * and the channel goes last.
     */
    override fun invoke(channel: Channel) =
        toggleFavorite(context, this.accountSession, this.librarySyncRequest, this.catalogUserState, channel)
}
