/*
 * Adapts a span function that needs the channel to the grid's (scope, index) signature by looking
 * up items[index]. An index outside items throws.
 */
package com.fensavan.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PhoneVodGridSpanFn(private val span: (LazyGridItemSpanScope, Int, Channel) -> GridItemSpan, private val items: List<Channel>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
return span(scope, index, items[index])
}
}
