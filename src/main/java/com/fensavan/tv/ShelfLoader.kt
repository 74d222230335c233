package com.fensavan.tv

// Loads the shelf with the count parameter at its default value.
internal class ShelfLoader(
    private val catalog: CatalogController
) : suspend (String) -> List<Channel> {

    /**
     * Suspends until catalog.shelf returns, and passes the key through unchanged.
     */
    override suspend fun invoke(key: String): List<Channel> {
            return catalog.shelf(key)
        }
}
