/*
 * Adapts catalog.loadMore into a no-argument callback run on each call.
 */
package com.fensavan.tv

internal class LoadMoreHandler(
    private val catalog: CatalogController
) : () -> Unit {

    override fun invoke() {
                catalog.loadMore()
            }
}
