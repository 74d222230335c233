/*
 * Click handler that asks for one source to be refreshed, passing its id.
 */
package com.fensavan.tv

internal class SourceRefreshAction(
    private val onRefreshSource: (String) -> Unit,
    private val summary: SourceSummary,
) : () -> Unit {
    override fun invoke() {
        onRefreshSource(summary.source.id)
    }
}
