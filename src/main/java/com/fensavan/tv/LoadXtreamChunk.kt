/*
 * Starts one IO-dispatched coroutine per category in the chunk, each fetching live channels
 * through controller.retrying. It then waits for all of them and returns their Results in the
 * chunk's order.
 */
package com.fensavan.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.loadXtreamChunk(
    chunk: List<XtreamCategory>,
    controller: CatalogController,
    config: XtreamConfig,
    account: XtreamAccount
): List<Result<List<Channel>>> {
    val deferredItems = ArrayList<Deferred<Result<List<Channel>>>>()
    for (category in chunk) {
        deferredItems.add(
            async(Dispatchers.IO) {
                controller.retrying {
                    XtreamClient.liveChannels(config, category, account.format)
                }
            }
        )
    }
    return deferredItems.awaitAll()
}
