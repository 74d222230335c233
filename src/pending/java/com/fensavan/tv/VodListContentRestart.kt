package com.fensavan.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Re-runs VodListContent with the captured arguments when its scope recomposes. */
class VodListContentRestart(
    private val items: List<*>,
    private val key: Any?,
    private val content: Function2<*, *, *>,
    private val onSelect: Function1<*, *>,
    private val onOpen: Function1<*, *>,
    private val onFavorite: Function1<*, *>,
    private val onRemove: Function1<*, *>,
    private val modifier: Modifier,
    private val bits: Int,
    private val bits1: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Every argument is positional, and several callbacks share the type Function1<*, *>. A
        // reordered list still compiles but calls the wrong handler. The composer and changed go
        // last.
        VodListContent(
            items,
            key,
            content,
            onSelect,
            onOpen,
            onFavorite,
            onRemove,
            modifier,
            bits,
            bits1,
            composer,
            changed
        )
    }
}
