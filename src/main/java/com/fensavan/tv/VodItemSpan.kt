/*
 * Adapts a span rule that needs the channel into the grid's span callback, fetching items[index]
 * and passing it along with the scope and index.
 */
package com.fensavan.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class VodItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Channel) -> GridItemSpan,
    private val items: List<Channel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
