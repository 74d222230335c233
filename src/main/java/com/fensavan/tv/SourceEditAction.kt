/*
 * Click handler that passes the summary's whole source to an edit callback.
 */
package com.fensavan.tv

internal class SourceEditAction(
    private val onEdit: (CatalogSource) -> Unit,
    private val summary: SourceSummary,
) : () -> Unit {
    override fun invoke() {
        onEdit(summary.source)
    }
}
