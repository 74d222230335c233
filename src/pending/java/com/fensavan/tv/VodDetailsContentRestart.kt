package com.fensavan.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Re-runs VodDetailsContent with the captured arguments when its scope recomposes. */
class VodDetailsContentRestart(
    private val items: List<*>,
    private val title: String,
    private val controller: VodDetailsController,
    private val isTelevision: Boolean,
    private val isFavorite: Boolean,
    private val subtitle: String,
    private val content: Function2<*, *, *>,
    private val onOpen: Function1<*, *>,
    private val onToggleFavorite: Function1<*, *>,
    private val onPlay: Function1<*, *>,
    private val onBack: Function0<*>,
    private val modifier: Modifier,
    private val bits: Int,
    private val bits1: Int,
    private val bits2: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // title and subtitle are both String, and onOpen, onToggleFavorite and onPlay share one
        // function type, so a misordered argument here still compiles. The three bit masks and
        // changed pass through as received.
        VodDetailsContent(
            items,
            title,
            controller,
            isTelevision,
            isFavorite,
            subtitle,
            content,
            onOpen,
            onToggleFavorite,
            onPlay,
            onBack,
            modifier,
            bits,
            bits1,
            bits2,
            composer,
            changed
        )
    }
}
