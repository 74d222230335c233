/*
 * Maps a lazy-list index to the key of that summary.
 */
package com.fensavan.tv

internal class SourceItemKey(
    private val key: (SourceSummary) -> Any,
    private val items: List<SourceSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
