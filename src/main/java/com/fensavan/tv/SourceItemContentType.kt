/*
 * Maps a lazy-list index to the content type of that summary.
 */
package com.fensavan.tv

internal class SourceItemContentType(
    private val contentType: (SourceSummary) -> Any?,
    private val items: List<SourceSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
