package com.fensavan.tv

/** Function reference to [CatalogController.loadMore]. */
internal class LoadMoreRef(private val receiver: CatalogController) : () -> Unit {
    /**
     * Bound to one controller instance; every call forwards to its loadMore.
     */
    override fun invoke() = receiver.loadMore()
}
