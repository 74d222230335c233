/*
 * Fans one query out over the local networks, launching one IO coroutine and socket per network in
 * the receiver scope. The call returns at once, and the scope finishes when listening ends.
 * onReply may run at the same time on several threads.
 */
package com.fensavan.tv

import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Send the query on each network (or on a default socket when none is given), up to twice a second apart,
 * and report every reply received within 3.5 s via [onReply].
 */
internal suspend fun CoroutineScope.askNetworks(
    networks: List<SmbDiscovery.LocalNetwork>,
    packet: () -> ByteArray,
    group: InetSocketAddress,
    onReply: (DatagramPacket) -> Unit,
) {
    // An empty list becomes one null entry, so one default socket still asks.
    for (network in networks.ifEmpty { listOf<SmbDiscovery.LocalNetwork?>(null) }) {
        launch(Dispatchers.IO) {
            // A network whose socket can't be made is skipped silently.
            val socket = runCatching { SmbDiscovery.multicastSocket(network) }.getOrNull() ?: return@launch
            socket.use {
                val buffer = ByteArray(9000)
                val deadline = System.currentTimeMillis() + 3_500
                var sent = 0
                while (System.currentTimeMillis() < deadline) {
                    ensureActive()
                    // Elapsed time is now minus the start: the first send goes at 0 ms, the second
                    // once elapsed reaches 1000 ms.
                    if (sent < 2 && System.currentTimeMillis() - (deadline - 3_500) >= sent * 1_000L) {
                        val data = packet()
                        runCatching { socket.send(DatagramPacket(data, data.size, group)) }
                        sent++
                    }
                    val reply = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(reply)
                    } catch (e: SocketTimeoutException) {
                        // A timeout loops back to recheck sends and the deadline; any other
                        // failure ends this network.
                        continue
                    } catch (e: Exception) {
                        break
                    }
                    // reply points into the reused buffer, so onReply must copy its data before
                    // the next receive; callback errors are swallowed.
                    runCatching { onReply(reply) }
                }
            }
        }
    }
}
