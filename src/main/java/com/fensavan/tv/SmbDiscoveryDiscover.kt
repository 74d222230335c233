/*
 * Probes every host address of the local networks, and any address the three discovery routines
 * report, for an open SMB port, at most 48 at a time. Each open host is handed to onFound. Names
 * and ports for one address gather on a shared candidate. An open host is handed on again on each
 * later report, possibly from several threads.
 */
package com.fensavan.tv

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal suspend fun discoverNetwork(onFound: (SmbServer) -> Unit) {
    val networks = SmbDiscovery.localNetworks()
    val candidates = ConcurrentHashMap<String, SmbDiscovery.Candidate>()
    val checked = ConcurrentHashMap.newKeySet<String>()
    val checks = Semaphore(48)

    // putIfAbsent makes racing callers for one address share the same candidate, so no name or
    // port is lost.
    fun candidateFor(address: String): SmbDiscovery.Candidate {
        candidates[address]?.let { return it }
        val created = SmbDiscovery.Candidate()
        return candidates.putIfAbsent(address, created) ?: created
    }

    fun reportIfOpen(address: String) {
        val candidate = candidates[address] ?: return
        // open stays null until the address's probe ends, so a report that arrives mid-probe is
        // passed on only when the probe finishes.
        if (candidate.open == true) onFound(candidate.server(address))
    }

    withContext(Dispatchers.IO) {
        fun checkAddress(address: String) {
            // Each address is probed at most once.
            if (!checked.add(address)) return
            launch {
                val candidate = candidateFor(address)
                // Try the known port first, then fall back to the default SMB port.
                val open = checks.withPermit {
                    SmbDiscovery.portOpen(address, candidate.port) ||
                        (candidate.port != SmbSourceConfig.DEFAULT_PORT && SmbDiscovery.portOpen(address, SmbSourceConfig.DEFAULT_PORT).also {
                            if (it) candidate.port = SmbSourceConfig.DEFAULT_PORT
                        })
                }
                candidate.open = open
                reportIfOpen(address)
            }
        }

        fun report(address: String, name: String?, priority: Int, port: Int? = null) {
            val candidate = candidateFor(address)
            // Ports outside 1..65535 and blank names are ignored, and a repeated name keeps the
            // latest priority.
            if (port != null && port in 1..65535) candidate.port = port
            name?.takeIf { it.isNotBlank() }?.let { candidate.names[it.trim()] = priority }
            if (checked.contains(address)) {
                reportIfOpen(address)
            } else {
                checkAddress(address)
            }
        }

        launch { discoverMdns(networks, ::report) }

        launch { discoverNetbios(networks, ::report) }

        launch { discoverWsDiscovery(networks, ::report) }

        // withContext returns only after these probes and the three discovery coroutines have all
        // finished.
        networks.flatMap(SmbDiscovery::hosts).distinct().forEach(::checkAddress)
    }
}
