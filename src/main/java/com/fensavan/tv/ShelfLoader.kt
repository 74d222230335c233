package com.fensavan.tv

// Rafı, sayı parametresinin varsayılan değeriyle yükler.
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
