/*
 * Click handler that selects one source by passing its id onward.
 */
package com.fensavan.tv

internal class SourceSelectAction(
    private val onSelect: (String) -> Unit,
    private val summary: SourceSummary,
) : () -> Unit {
    override fun invoke() {
        onSelect(summary.source.id)
    }
}
