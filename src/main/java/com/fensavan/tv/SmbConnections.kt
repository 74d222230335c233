/*
 * Caches one SMB connection, session and disk share per source configuration and hands out the
 * share while both connection and share still report connected. share builds a missing or stale
 * entry in three stages (connect, authenticate, open share), closes the connection when a later
 * stage fails, and rethrows each failure as an IllegalStateException with a readable message.
 * connect prefers an address that an earlier discovery found, probes the configured address when a
 * server name is set, and falls back to discovery by that name. share and reset both lock this
 * object, and reset closes and forgets one entry.
 */
package com.fensavan.tv

import com.hierynomus.security.bc.BCSecurityProvider
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Keeps one open connection, session and share per SMB source configuration, all created
 * through a single shared SMB client.
 */
internal object SmbConnections {
    private class Open(
        val connection: Connection,
        val session: Session,
        val share: DiskShare,
    )

    /**
     * Created on first use with the BouncyCastle security provider, a 20-second request timeout
     * and a 30-second socket read timeout.
     */
    internal val client: SMBClient by lazy {
        SMBClient(
            SmbConfig.builder()
                .withSecurityProvider(BCSecurityProvider())
                .withTimeout(20, TimeUnit.SECONDS)
                .withSoTimeout(30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * A plain HashMap, accessed only from the synchronized share and reset.
     */
    private val open = HashMap<String, Open>()

    /**
     * Addresses found by discovery, keyed by the configured host, so later connections go
     * straight to the found address instead of searching again.
     */
    private val moved = ConcurrentHashMap<String, Pair<String, Int>>()

    /**
     * For host "nas", port 445, share "media", user "bob" and an empty domain the key is
     * "nas|445|media|bob|". Password and server name are not part of the key, so a changed
     * password reuses the cached connection until reset.
     */
    private fun key(config: SmbSourceConfig) =
        listOf(config.host, config.port, config.share, config.username, config.domain)
            .joinToString("|")

    @Synchronized
    fun share(config: SmbSourceConfig): DiskShare {
        // Only the connection is closed for a stale entry before the entry is dropped and rebuilt.
        open[key(config)]?.let { existing ->
            if (existing.connection.isConnected && existing.share.isConnected) return existing.share
            runCatching { existing.connection.close() }
            open.remove(key(config))
        }
        // The connection is stored only after all three stages succeed.
        val connection = try {
            connect(config)
        } catch (error: Exception) {
            throw IllegalStateException(
                "Couldn't reach ${config.host}. Check that the device is on the same network as the share.",
                error
            )
        }
        val session = try {
            connection.authenticate(
                if (config.username.isEmpty()) AuthenticationContext.guest() else AuthenticationContext(
                    config.username, config.password.toCharArray(),
                    config.domain.ifEmpty { null }
                )
            )
        } catch (error: Exception) {
            runCatching { connection.close() }
            throw IllegalStateException(
                if (config.username.isEmpty()) "The share doesn't allow guests. Add a username and password."
                else "The share refused this username or password.", error
            )
        }
        val share = try {
            session.connectShare(config.share) as? DiskShare
                ?: error("${config.share} is not a shared folder.")
        } catch (error: Exception) {
            runCatching { connection.close() }
            throw IllegalStateException(
                "Couldn't open the share \"${config.share}\" on ${config.host}.", error
            )
        }
        open[key(config)] = Open(connection, session, share)
        return share
    }

    private fun connect(config: SmbSourceConfig): Connection {
        // Once discovery has moved a host, every later connect goes straight to the recorded
        // address and port.
        val (host, port) = moved[config.host] ?: (config.host to config.port)
        if (config.server.isEmpty()) return client.connect(host, port)

        // A two-second TCP probe decides whether the configured address is reachable before
        // discovery is tried.
        val reachable = runCatching {
            Socket().use { it.connect(InetSocketAddress(host, port), 2000) }
        }.isSuccess
        if (reachable) return client.connect(host, port)

        // runBlocking holds this thread, and the share() lock, until findServer returns.
        val server = runBlocking { findServer(config.server) }
            ?: return client.connect(host, port) // discovery found nothing; try the known address
        // If this connect throws, moved is left unchanged and the error reaches share's first
        // catch.
        val connection = client.connect(server.address, server.port)
        moved[config.host] = server.address to server.port
        return connection
    }

    @Synchronized
    fun reset(config: SmbSourceConfig) {
        // A missing entry makes this a no-op; addresses recorded in moved are kept.
        open.remove(key(config))?.let { runCatching { it.connection.close() } }
    }
}
