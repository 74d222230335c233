package com.fensavan.tv

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/** Lazy list content that hands its captured values on to [lazyChannelSection]. */
class MainActivityLambda68(
    val selectedState: MutableState<Channel?>,
    val isLoading: Boolean,
    val errorState: MutableState<String?>,
    val retryState: MutableState<Int>,
    val onItemClick: (StalkerItem) -> Unit,
    val channel: Channel?,
    val favouriteState: MutableState<Boolean>,
    val config: XtreamConfig?,
    val playback: StalkerPlayback?,
    val delayMillis: Long,
    val timeoutMillis: Long,
    val pollMillis: Long,
    val context: Context
) : Function1<LazyListScope, Unit> {
    /**
     * The MutableState holders themselves are passed, not their values, so the callee can read and
     * write the current state.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // delayMillis, timeoutMillis and pollMillis are all Long in this order; swapping them
        // compiles but hands on the wrong value.
        lazyChannelSection(selectedState, isLoading, errorState, retryState, onItemClick, channel, favouriteState, config, playback, delayMillis, timeoutMillis, pollMillis, context, lazyListScope)
    }
}
