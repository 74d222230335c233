package com.fensavan.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Re-runs VodSectionContent with the captured arguments when its scope recomposes. */
class VodSectionContentRestart(
    private val items: List<*>,
    private val key: Any?,
    private val isTelevision: Boolean,
    private val isLoading: Boolean,
    private val onOpen: Function1<*, *>,
    private val onToggleFavorite: Function1<*, *>,
    private val onPlay: Function1<*, *>,
    private val onRetry: Function0<*>,
    private val modifier: Modifier,
    private val bits: Int,
    private val bits1: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Captured values are replayed unchanged on each recomposition of the scope. The three
        // Function1 callbacks look alike to the compiler, so this order must keep matching
        // VodSectionContent.
        VodSectionContent(
            items,
            key,
            isTelevision,
            isLoading,
            onOpen,
            onToggleFavorite,
            onPlay,
            onRetry,
            modifier,
            bits,
            bits1,
            composer,
            changed
        )
    }
}
