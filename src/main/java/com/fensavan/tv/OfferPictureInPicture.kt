/*
 * Offers the player to PictureInPicture while this composable is composed, switching on a new
 * player and withdrawing it on dispose.
 */
package com.fensavan.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.media3.common.Player

/** Offers the player for picture-in-picture while it is in the composition. */
@Composable
fun OfferPictureInPicture(
    player: Player? = null,
    reopen: (() -> Unit)? = null
) {
    // Keeps the newest reopen lambda without restarting the effect, so stall recovery calls the
    // current one.
    val currentReopen by rememberUpdatedState(reopen)
    DisposableEffect(player) {
        if (player != null) PictureInPicture.offer(player) { currentReopen?.invoke() }
        onDispose { if (player != null) PictureInPicture.withdraw(player) }
    }
}
