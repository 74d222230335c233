/*
 * Wraps a player so that app-supplied next and previous actions act as queue navigation. Each
 * provider is called on demand and returns an action or null; a non-null action adds the matching
 * seek commands and replaces the wrapped player's own seek, while null falls back to it.
 */
package com.fensavan.tv

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player

internal class MediaQueuePlayer(
    player: Player,
    private val nextVideo: () -> (() -> Unit)?,
    private val previousVideo: () -> (() -> Unit)?,
) : ForwardingPlayer(player) {
    override fun getAvailableCommands(): Player.Commands =
        super.getAvailableCommands().buildUpon().apply {
            if (nextVideo() != null) addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            if (previousVideo() != null) addAll(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
        }.build()

    /**
     * Routed through getAvailableCommands so the added commands are reported here too.
     */
    override fun isCommandAvailable(command: Int): Boolean = getAvailableCommands().contains(command)

    override fun hasNextMediaItem(): Boolean = nextVideo() != null || super.hasNextMediaItem()

    override fun hasPreviousMediaItem(): Boolean = previousVideo() != null || super.hasPreviousMediaItem()

    override fun seekToNext() {
        nextVideo()?.invoke() ?: super.seekToNext()
    }

    override fun seekToNextMediaItem() {
        nextVideo()?.invoke() ?: super.seekToNextMediaItem()
    }

    override fun seekToPrevious() {
        val action = previousVideo()
        when {
            // Within the first 3 s, previous runs the action; later, at 10 s for example, it
            // restarts the current video instead.
            action != null && currentPosition <= RESTART_WITHIN_MS -> action()
            action != null -> seekTo(0L)
            else -> super.seekToPrevious()
        }
    }

    override fun seekToPreviousMediaItem() {
        previousVideo()?.invoke() ?: super.seekToPreviousMediaItem()
    }

    private companion object {
        const val RESTART_WITHIN_MS = 3_000L
    }
}
