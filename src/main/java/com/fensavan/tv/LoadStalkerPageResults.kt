/*
 * Fetches Stalker VOD pages concurrently on the IO dispatcher and waits for all.
 */
package com.fensavan.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun loadStalkerPageResults(
    scope: CoroutineScope,
    pages: List<Int>,
    config: StalkerSourceConfig,
    categoryId: String,
    current: CatalogController.Query,
    names: Map<String, String>,
): List<Result<VodPage>> = pages.map { page ->
    scope.async(Dispatchers.IO) {
        // A per-page Result keeps one failing page from failing awaitAll; results stay in input
        // page order.
        runCatching {
            StalkerPortalClient.vodPage(config, categoryId, page, current.search, names, current.section)
        }
    }
}.awaitAll()
