package com.fensavan.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester

/** Lazy list content that hands its captured values on to [lazyChannelList]. */
class MainActivityLambda4(
    val channels: List<Channel>,
    val isLoading: Boolean,
    val isEmpty: Boolean,
    val playback: ChannelPlayback?,
    val onChannelClick: (Channel) -> Unit,
    val selectedIndex: Int,
    val focusRequester: FocusRequester,
    val onFocus: (Channel) -> Unit,
    val onLongPress: (Channel) -> Unit,
    val onScrollEnd: (Channel) -> Unit,
    val scrollDelayMillis: Long
) : Function1<LazyListScope, Unit> {
    /**
     * Runs while the list builds its items; the values used are those captured when this instance
     * was made.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // onChannelClick, onFocus, onLongPress and onScrollEnd all take a Channel, so only
        // position keeps them apart.
        lazyChannelList(channels, isLoading, isEmpty, playback, onChannelClick, selectedIndex, focusRequester, onFocus, onLongPress, onScrollEnd, scrollDelayMillis, lazyListScope)
    }
}
