package com.fensavan.tv

import android.net.Uri
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

/**
 * Wraps the playback content as a composable lambda. invoke passes every field, then the Composer
 * and its Int argument, to tvPlaybackContent in that order.
 */
internal class TvPlaybackContentLambda(
  private val playback: ChannelPlayback,
  private val number: Int?,
  private val programInfo: Boolean,
  private val relatedExpanded: Pair<String, Uri>?,
  private val thumbnailSeconds: Long,
  private val rowModifier: Modifier,
  private val rowFocus: FocusRequester,
  private val onToggleRelated: () -> Unit,
  private val relatedCount: Int,
  private val drmCount: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    tvPlaybackContent(playback, number, programInfo, relatedExpanded, thumbnailSeconds, rowModifier, rowFocus, onToggleRelated, relatedCount, drmCount, p1, p2)
  }
}
