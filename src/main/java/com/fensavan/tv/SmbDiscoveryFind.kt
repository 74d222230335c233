/*
 * Runs discovery until a server with a matching name, ignoring case, appears, then cancels it and
 * returns that server, or null if discovery ends first.
 */
package com.fensavan.tv

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun findServer(name: String): SmbServer? = coroutineScope {
    val found = CompletableDeferred<SmbServer?>()
    val discovery = launch {
        discoverNetwork { server ->
            if (server.names.any { it.equals(name, ignoreCase = true) })
                found.complete(server)
        }
        // complete keeps only the first value, so this null has no effect after a match.
        found.complete(null)
    }
    found.await().also { discovery.cancel() }
}
