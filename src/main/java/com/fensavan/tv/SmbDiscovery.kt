/*
 * Discovers SMB servers on the device's IPv4 networks and lists their shares and folders. discover
 * runs mDNS, NetBIOS and WS-Discovery listeners alongside a throttled TCP sweep of every host
 * address. All four feed one concurrent map of Candidate records keyed by address. A host is
 * reported through the callback only once its port has accepted a connection, and it is reported
 * again each time a name or port is heard for it. listShares signs in with one or more
 * authentication contexts and reads disk shares through the Rpc helper over a pipe share, while
 * listFolders reads a directory through SmbConnections. Sign-in refusals become SmbSignInNeeded,
 * and other failures become messages meant for the user.
 */
package com.fensavan.tv

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ImpersonationLevel
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.protocol.commons.EnumWithValue
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.PipeShare
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.EnumSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finds SMB servers on the local networks through mDNS, NetBIOS and WS-Discovery, and by checking
 * the SMB port of every nearby host.
 */
object SmbDiscovery {

    // How long each discovery protocol listens for replies.
    private const val LISTEN_MS = 3_500L
    /**
     * Per-host connect timeout in milliseconds for the sweep; with 48 checks in parallel, a /24 of
     * 253 silent hosts takes six rounds, about 4.8 seconds.
     */
    private const val CONNECT_MS = 800
    /**
     * Default port, used until an mDNS SRV record advertises another.
     */
    private const val SMB_PORT = 445
    // How many port checks run at the same time.
    private const val PARALLEL_CHECKS = 48
    /**
     * A name heard through mDNS outranks one heard through NetBIOS; WS-Discovery replies pass rank
     * 0 with no name.
     */
    private const val RANK_MDNS = 2
    private const val RANK_NETBIOS = 1
    /**
     * DNS record types kept by dnsRecords; records of any other type are skipped.
     */
    private const val TYPE_A = 1
    private const val TYPE_PTR = 12
    private const val TYPE_SRV = 33
    /**
     * Matched against an interface's name and display name together, so adapters for VMs,
     * containers, tunnels and VPNs are left out; tap and tun must start a word.
     */
    private val VIRTUAL = Regex(
        "virtual|vethernet|vmware|vbox|hyper-v|docker|wsl|\\btap|\\btun|bluetooth|tailscale|zerotier",
        RegexOption.IGNORE_CASE
    )

    /**
     * Runs for a few seconds, then returns. [onFound] is called as servers are found and again as
     * more names are heard for them.
     */
    suspend fun discover(onFound: (SmbServer) -> Unit) {
        // Blocking socket calls run on the IO dispatcher, and discover returns only after every
        // child coroutine below has finished.
        withContext(Dispatchers.IO) {
            val networks = localNetworks()
            // Keyed by dotted IPv4 address and written concurrently by the sweep and the three
            // listeners, hence the concurrent map and the volatile fields in Candidate.
            val candidates = ConcurrentHashMap<String, Candidate>()
            // A host is reported once its SMB port has answered; names heard later update the entry.
            fun collect(address: String) {
                // Unknown addresses are ignored; open is null until a connect was tried and false
                // after one failed.
                val candidate = candidates[address] ?: return
                if (candidate.open == true) onFound(candidate.server(address))
            }
            // Called by the listeners; it creates the Candidate if the sweep hasn't reached that
            // host yet.
            fun heard(address: String, name: String?, rank: Int, port: Int?) {
                val candidate = candidates.getOrPut(address, ::Candidate)
                if (port != null && port != candidate.port) {
                    candidate.port = port
                    // The sweep may already have found the old port closed: the advertised one is checked.
                    if (candidate.open == false) candidate.open = portOpen(address, port)
                }
                // Keeps the highest rank per name: a name heard from NetBIOS (1) and then from
                // mDNS (2) ends at 2, and the reverse order also keeps 2.
                if (name != null) candidate.names.merge(name, rank) { old, new -> maxOf(old, new) }
                // Runs even when only a name changed, so onFound can fire several times for one
                // host with a growing name set.
                collect(address)
            }

            // Waits for the three listeners and every sweep job before returning.
            coroutineScope {
                launch { mdns(networks, ::heard) }
                launch { netbios(networks, ::heard) }
                launch { wsDiscovery(networks, ::heard) }
                // All sweep jobs are launched up front, but at most 48 hold a permit and connect
                // at once.
                val gate = Semaphore(PARALLEL_CHECKS)
                // distinct keeps a host reachable through two interfaces from being checked twice.
                networks.flatMap { hosts(it) }.distinct().forEach { host ->
                    launch {
                        gate.withPermit {
                            // Connects to the candidate's current port, which an mDNS SRV record
                            // may already have changed; a change after this read is handled in
                            // heard.
                            val candidate = candidates.getOrPut(host, ::Candidate)
                            candidate.open = portOpen(host, candidate.port)
                            collect(host)
                        }
                    }
                }
            }
        }
    }

    /** Finds a server by name, or null if none is found within ten seconds. */
    suspend fun find(name: String): SmbServer? {
        // The comparison is case-insensitive against the trimmed name; a host with no heard name
        // is named by its address, so an address string also matches.
        val target = name.trim().lowercase()
        var result: SmbServer? = null
        // A match found before the timeout is kept when the rest of the sweep runs out of time.
        withTimeoutOrNull(10_000) { discover { if (result == null && it.name.lowercase() == target) result = it } }
        return result
    }

    /**
     * Keeps IPv4 addresses with prefixes 8 to 30 on interfaces that are up and are not loopback,
     * point-to-point, virtual, matched by VIRTUAL or named rmnet; any exception from enumeration
     * yields an empty list.
     */
    internal fun localNetworks(): List<LocalNetwork> = try {
        Collections.list(NetworkInterface.getNetworkInterfaces()).filter { nic ->
            runCatching { nic.isUp && !nic.isLoopback && !nic.isPointToPoint && !nic.isVirtual }.getOrElse { false } &&
                !VIRTUAL.containsMatchIn("${nic.name} ${nic.displayName.orEmpty()}") &&
                !nic.name.startsWith("rmnet") && !nic.name.startsWith("")
        }.flatMap { nic ->
            nic.interfaceAddresses.mapNotNull {
                val address = it.address as? Inet4Address
                // IPv6 entries and link-local addresses are dropped.
                if (address == null || address.isLoopbackAddress || address.isLinkLocalAddress) {
                    return@mapNotNull null
                }
                // A /31, a /32 or a prefix under 8 drops the address.
                LocalNetwork(nic, address, it.networkPrefixLength.toInt().takeIf { n -> n in 8..30 } ?: return@mapNotNull null)
            }
        }
    } catch (_: Throwable) {
        emptyList()
    }

    /** Every usable host in a modest private subnet, or only the local /24 for larger networks. */
    internal fun hosts(network: LocalNetwork): List<String> {
        // IPv4 bytes are big-endian, so the wrapped int has the first octet in its top byte.
        val local = ByteBuffer.wrap(network.address.address).int
        // Prefixes shorter than 24 are narrowed to 24, so a /16 sweeps only the local /24;
        // hostBits ranges from 8 down to 2.
        val hostBits = 32 - network.prefix.coerceAtLeast(24)
        val network32 = local and (-1 shl hostBits)
        // Offsets 1 to 2^hostBits−2 skip the network and broadcast addresses, and the filter drops
        // the device itself; a /24 gives 254 offsets and 253 hosts, and a /30 gives one other
        // host.
        return (1 until (1 shl hostBits) - 1).map { network32 + it }.filter { it != local }.map(::ipv4)
    }

    private fun ipv4(value: Int) = "${(value ushr 24) and 255}.${(value ushr 16) and 255}.${(value ushr 8) and 255}.${value and 255}"

    /**
     * Any failure, whether timeout, refusal or unresolved host, counts as closed; use closes the
     * socket either way.
     */
    internal fun portOpen(address: String, port: Int, timeout: Int = CONNECT_MS): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(address, port), timeout) }
        true
    }.getOrDefault(false)

    /** A multicast socket bound to the network's address and interface, or to any address without one. */
    internal fun multicastSocket(network: LocalNetwork?): DatagramSocket = MulticastSocket(InetSocketAddress(network?.address ?: InetAddress.getByName("0.0.0.0"), 0)).apply {
        // If setting the interface fails, the socket is still used, bound only by address.
        runCatching { if (network != null) networkInterface = network.nic }
        timeToLive = 255
        // The short receive timeout makes the listen loop in ask recheck its deadline about every
        // 250 ms instead of blocking.
        soTimeout = 250
    }

    /**
     * Sends one packet per network to the multicast group from a socket on that network, then
     * hands every reply received within LISTEN_MS to onReply; networks run in parallel, and the
     * call returns when all have finished.
     */
    private suspend fun ask(
        networks: List<LocalNetwork>, group: InetSocketAddress,
        packet: () -> ByteArray, onReply: (DatagramPacket) -> Unit
    ) = coroutineScope {
        networks.forEach { network ->
            launch(Dispatchers.IO) {
                // A network whose socket can't be opened, or whose send fails, is skipped
                // silently.
                runCatching {
                    multicastSocket(network).use { socket ->
                        socket.send(DatagramPacket(packet(), packet().size, group))
                        val deadline = System.currentTimeMillis() + LISTEN_MS
                        while (System.currentTimeMillis() < deadline) {
                            val reply = DatagramPacket(ByteArray(4096), 4096)
                            // Timeouts and callback exceptions are both swallowed, so one bad
                            // reply doesn't end listening.
                            runCatching { socket.receive(reply); onReply(reply) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Queries PTR records for the SMB service; the reply's source address identifies the host.
     */
    internal suspend fun mdns(networks: List<LocalNetwork>, heard: (String, String?, Int, Int?) -> Unit) = coroutineScope { askNetworks(networks, { dnsQuery("_smb._tcp.local", TYPE_PTR) }, InetSocketAddress("", 5353)) { reply ->
        val address = (reply.address as? Inet4Address)?.hostAddress ?: return@askNetworks
        val records = dnsRecords(reply.data, reply.offset, reply.length)
        // The instance name is the first label of the target of a PTR record whose owner name has
        // the expected first two labels.
        val name = records.firstOrNull { it.type == TYPE_PTR && it.name.take(2).map { label -> label.lowercase(Locale.ROOT) } == listOf("", "_tcp") }?.target?.firstOrNull()
        // The SRV record carries the port, which need not be 445.
        val port = records.firstOrNull { it.type == TYPE_SRV }?.port
        // A reply with neither a name nor an SRV port is ignored.
        if (name != null || port != null) heard(address, name, RANK_MDNS, port)
    } }

    /**
     * Builds a one-question DNS query with class 1 (IN).
     */
    private fun dnsQuery(name: String, type: Int): ByteArray {
        fun ByteArrayOutputStream.u16(value: Int) { write((value shr 8) and 255); write(value and 255) }
        return ByteArrayOutputStream().apply {
            // Random ID from 1 to 65534, then flags 0, one question and zero answer, authority and
            // additional counts.
            u16(Random.nextInt(1, 0xffff)); u16(0); u16(1); u16(0); u16(0); u16(0)
            name.split(*charArrayOf()).forEach { bytes ->
                val label = bytes.toByteArray()
                // Each label is written as its byte length followed by its bytes.
                write(label.size); write(label)
            }
            write(0); u16(type); u16(1)
        }.toByteArray()
    }

    /**
     * target holds the labels of a PTR or SRV target; port is set only for SRV.
     */
    private class DnsRecord(val name: List<String>, val type: Int, val target: List<String>?, val port: Int?)
    /**
     * Skips the questions, then reads answer, authority and additional records as one list,
     * keeping only A, PTR and SRV; parsing stops at the first record running past end, and earlier
     * records are kept.
     */
    private fun dnsRecords(data: ByteArray, offset: Int, length: Int): List<DnsRecord> {
        fun u16(buffer: ByteArray, offset: Int) = ((buffer[offset].toInt() and 255) shl 8) or (buffer[offset + 1].toInt() and 255)
        val end = offset + length
        /**
         * 12 bytes is the fixed DNS header.
         */
        if (length < 12) return emptyList()
        val questions = u16(data, offset + 4)
        /**
         * Summing the three counts lets an SRV record in the additional section be found as well.
         */
        val answers = u16(data, offset + 6) + u16(data, offset + 8) + u16(data, offset + 10)
        var at = offset + 12
        /**
         * Each question is its name plus 4 bytes of type and class.
         */
        repeat(questions) { at = readName(data, offset, at, end).second + 4 }
        return buildList {
            repeat(answers) {
                if (at >= end) return@buildList
                val (labels, next) = readName(data, offset, at, end)
                // After the name, each record has 10 fixed bytes: type, class, TTL, and the data
                // length at offset 8.
                if (next + 10 > end) return@buildList
                val type = u16(data, next); val dataOffset = next + 10
                // The next record starts after the data length, whatever the type.
                at = dataOffset + u16(data, next + 8)
                if (at > end) return@buildList
                when (type) {
                    TYPE_A -> add(DnsRecord(labels, type, null, null))
                    TYPE_PTR -> add(DnsRecord(labels, type, readName(data, offset, dataOffset, end).first, null))
                    // SRV data is priority, weight, port and target, so the port is at +4 and the
                    // target name at +6.
                    TYPE_SRV -> add(DnsRecord(labels, type, readName(data, offset, dataOffset + 6, end).first, u16(data, dataOffset + 4)))
                }
            }
        }
    }

    // Reads a possibly compressed DNS name; returns its labels and the offset just past the name.
    private fun readName(data: ByteArray, base: Int, start: Int, end: Int): Pair<List<String>, Int> {
        // after holds the position just past the first compression pointer, so the caller resumes
        // there and not at the jump target.
        val labels = mutableListOf<String>(); var at = start; var after = -1; var jumps = 0
        while (at < end) {
            val length = data[at].toInt() and 255
            if (length == 0) { at++; break }
            // Top two bits set mark a 14-bit pointer from base, the message start; bytes C0 0C
            // point to offset 12, just past the header.
            if ((length and 0xc0) == 0xc0) {
                // A cap of 32 jumps stops pointer loops, and a truncated pointer ends the name.
                if (at + 1 >= end || ++jumps > 32) break
                if (after < 0) after = at + 2; at = base + (((length and 63) shl 8) or (data[at + 1].toInt() and 255))
            } else {
                // Labels are decoded as UTF-8.
                if (at + 1 + length > end) break
                labels += String(data, at + 1, length, Charsets.UTF_8); at += length + 1
            }
        }
        return labels to (if (after < 0) at else after)
    }

    /**
     * Sends a node status query straight to every host address on UDP 137, then reads replies on
     * one socket for LISTEN_MS.
     */
    internal suspend fun netbios(
        networks: List<LocalNetwork>, heard: (String, String?, Int, Int?) -> Unit
    ) {
        // With no host to query there is nothing to do.
        val addresses = networks.flatMap { hosts(it) }.distinct().ifEmpty { return }
        // An unbound socket; the system chooses the interface for each host.
        val socket = runCatching { DatagramSocket().apply { soTimeout = 250 } }.getOrNull() ?: return
        try {
            val request = nodeStatusQuery()
            // A failed send to one host is skipped.
            addresses.forEach { host -> runCatching { socket.send(DatagramPacket(request, request.size, InetSocketAddress(host, 137))) } }
            val deadline = System.currentTimeMillis() + LISTEN_MS
            // One buffer is reused, because each reply is fully parsed before the next receive.
            val buffer = ByteArray(2048)
            while (System.currentTimeMillis() < deadline) {
                // receive blocks for up to 250 ms, so cancellation is checked on each pass.
                currentCoroutineContext().ensureActive()
                val reply = DatagramPacket(buffer, buffer.size)
                // A timeout retries until the deadline, and any other socket error ends listening.
                try { socket.receive(reply) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { break }
                val address = (reply.address as? Inet4Address)?.hostAddress ?: continue
                val name = nodeStatusName(reply.data, reply.offset, reply.length) ?: continue
                heard(address, name, RANK_NETBIOS, null)
            }
        } finally {
            socket.close()
        }
    }

    /** Raw NetBIOS node-status query for the wildcard name. */
    private fun nodeStatusQuery() = ByteArrayOutputStream().apply {
        // Transaction ID from 1 to 65534, written big-endian.
        val id = Random.nextInt(1, 0xffff)
        write(id shr 8); write(id and 255); write(ByteArray(2)); write(byteArrayOf())
        // Length byte of the encoded name: 16 bytes become 32 letters.
        write(32)
        // A '*' followed by 15 zero bytes.
        val encoded = ByteArray(16).also { it[0] = 0x2a }
        // Each nibble plus 'A', so 0x2a becomes "CK" and each zero byte "AA".
        encoded.forEach { write(((it.toInt() shr 4) and 15) + 'A'.code); write((it.toInt() and 15) + 'A'.code) }
        write(0); write(byteArrayOf())
    }.toByteArray()

    /** Prefers the file server name (suffix 20) and falls back to the workstation name (suffix 00). */
    private fun nodeStatusName(data: ByteArray, offset: Int, length: Int): String? {
        val end = offset + length
        if (length < 23) return null
        // Reads the name after the 12-byte header only to find where it ends.
        val (_, start) = readName(data, offset, offset + 12, end)
        // The name count is 10 bytes past the name, after type, class, TTL and data length.
        val names = data.getOrNull(start + 10)?.toInt()?.and(255) ?: return null
        var at = start + 11; var fallback: String? = null
        // Each entry is 18 bytes: 15 name bytes, one suffix byte and two flag bytes.
        repeat(names) {
            // A truncated table returns whatever fallback holds so far.
            if (at + 18 > end) return fallback
            val name = String(data, at, 15, Charsets.ISO_8859_1).trimEnd(*charArrayOf())
            val suffix = data[at + 15].toInt() and 255
            at += 18
            // The first flag byte's top bit marks a group name, so only unique names are used.
            if ((data[at - 2].toInt() and 128) == 0 && name.isNotEmpty()) when (suffix) {
                // The first workstation name is kept, while a file server name returns at once.
                0 -> fallback = fallback ?: name
                0x20 -> return name
            }
        }
        return fallback
    }

    /**
     * A reply containing ProbeMatch passes no name, so the host is reported only if its port is
     * open, under its address unless another protocol supplied a name.
     */
    internal suspend fun wsDiscovery(
        networks: List<LocalNetwork>, heard: (String, String?, Int, Int?) -> Unit
    ) = coroutineScope { askNetworks(networks, { wsProbe().toByteArray() }, InetSocketAddress("", 3702)) { reply ->
        val address = (reply.address as? Inet4Address)?.hostAddress ?: return@askNetworks
        // Decoded with the platform default charset; only a substring test is made.
        val text = String(reply.data, reply.offset, reply.length)
        if (text.contains("ProbeMatch")) heard(address, null, 0, null)
    } }

    /**
     * A SOAP probe for devices, with a fresh message ID on each call.
     */
    private fun wsProbe(): String = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:wsdp=\"http://schemas.xmlsoap.org/ws/2006/02/devprof\"><soap:Header><wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To><wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action><wsa:MessageID>urn:uuid:${UUID.randomUUID()}</wsa:MessageID></soap:Header><soap:Body><wsd:Probe><wsd:Types>wsdp:Device</wsd:Types></wsd:Probe></soap:Body></soap:Envelope>"

    /** Shares on a server, for choosing without typing. Tries the supplied account; without one, anonymous then guest. */
    fun listShares(server: SmbServer, login: SmbLogin?): List<String> {
        // Without a login, anonymous and then guest are tried; with one, a blank domain is passed
        // as null.
        val contexts = if (login == null) listOf(AuthenticationContext.anonymous(),
            AuthenticationContext.guest())
        else listOf(AuthenticationContext(login.username, login.password.toCharArray(),
            login.domain.takeIf { it.isNotEmpty() }))
        var lastError: Exception? = null
        for ((index, context) in contexts.withIndex()) {
            try { return shareNames(server, context) }
            // Every context is tried; a failure other than a refused sign-in surfaces only on the last one.
            catch (error: Exception) {
                // If anonymous is refused and guest then fails with a dialect error, readable
                // turns that into the SMB 1 message; a different failure on an earlier try is only
                // remembered.
                if (!refusedSignIn(error) && index == contexts.lastIndex) throw readable(server, error)
                lastError = error
            }
        }
        // Reached only when the last context's failure was a refused sign-in; the cause is that
        // last error.
        throw SmbSignInNeeded(
            if (login == null) "${server.name} needs a username and password to show its shared folders."
            else "${server.name} didn't accept that username and password.").also { it.initCause(lastError) }
    }

    /** The visible folders directly under a path in a share. */
    fun listFolders(config: SmbSourceConfig, path: List<String>): List<String> {
        val dir = try {
            SmbConnections.share(config).list(path.joinToString("\\"))
        } catch (error: Exception) {
            // reset runs for every failure, before the error is classified.
            SmbConnections.reset(config)
            if (refusedSignIn(error)) {
                throw SmbSignInNeeded(
                    if (config.username.isEmpty()) "${config.share} doesn't allow guests. Sign in to open it."
                    else "The account \"${config.username}\" isn't allowed to open ${config.share}, or its password was refused.")
            }
            // Other errors keep the library's message when there is one.
            throw IllegalStateException(error.message ?: "Couldn't open ${config.share}.", error)
        }
        // Keeps directories that aren't hidden, dot-named or ending in $, sorted
        // case-insensitively.
        return dir.mapNotNull { it.fileName.takeIf { name -> name != "." && name != ".." && !name.startsWith(".") &&
            !name.endsWith("$") && EnumWithValue.EnumUtils.isSet(it.fileAttributes, FileAttributes.FILE_ATTRIBUTE_DIRECTORY) &&
            !EnumWithValue.EnumUtils.isSet(it.fileAttributes, FileAttributes.FILE_ATTRIBUTE_HIDDEN) } }.sortedBy { it.lowercase() }
    }

    // Status codes that mean the server refused the sign-in.
    private val SIGN_IN_STATUSES = setOf(NtStatus.STATUS_ACCESS_DENIED, NtStatus.STATUS_LOGON_FAILURE,
        NtStatus.STATUS_ACCOUNT_DISABLED, NtStatus.STATUS_PASSWORD_EXPIRED,
        NtStatus.STATUS_LOGON_TYPE_NOT_GRANTED)

    // Failures mentioning signing or encryption anywhere in the cause chain count as a refused sign-in too.
    private fun refusedSignIn(error: Throwable?): Boolean {
        var current = error
        while (current != null) {
            // An SmbSignInNeeded anywhere in the chain counts, including the one thrown for RPC
            // fault 5.
            if (current is SmbSignInNeeded) return true
            if (current is SMBApiException && current.status in SIGN_IN_STATUSES) return true
            val text = current.message
            if (text != null && (text.contains("signing", true) || text.contains("encrypt", true))) return true
            current = current.cause
        }
        return false
    }

    // A server offering only SMB 1 gets a message naming the protocol; otherwise the user is told to
    // type the share name.
    private fun readable(server: SmbServer, error: Exception): Exception {
        // Joins the messages of the whole cause chain, so a dialect mention in any nested
        // exception is found.
        val text = generateSequence<Throwable>(error) { it.cause }.mapNotNull { it.message }.joinToString(" ")
        return IllegalStateException(
            if (Regex("SMBv?1|dialect", RegexOption.IGNORE_CASE).containsMatchIn(text))
                "${server.name} only offers the old SMB 1 protocol, which Fensavan doesn't use because it isn't safe. Turn on SMB 2 or 3 in its settings."
            else "Couldn't get the shared folders from ${server.name}. Type the share's name below instead.",
            error)
    }

    // Lists the shares through a DCE/RPC call on the server's named pipe.
    private fun shareNames(server: SmbServer, context: AuthenticationContext): List<String> {
        // use closes the connection; the session, pipe share and pipe close in finally blocks,
        // innermost first, and each close failure is ignored.
        return SmbConnections.client.connect(server.address, server.port).use { connection ->
            val session = connection.authenticate(context)
            try {
                val ipc = session.connectShare("") as PipeShare
                try {
                    val pipe = ipc.open("", SMB2ImpersonationLevel.Impersonation,
                        EnumSet.of(AccessMask.MAXIMUM_ALLOWED), null,
                        EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
                        SMB2CreateDisposition.FILE_OPEN, null)
                    try {
                        val acknowledged = pipe.transact(Rpc.bind())
                        // Byte 2 of the reply must be the bind-ack packet type before the share
                        // request is sent.
                        if (acknowledged.size < 16 || acknowledged[2].toInt() != Rpc.BIND_ACK) throw IllegalStateException("The server refused the share list request.")
                        // Addressed to the server's address in UNC form; responseStub reads
                        // further fragments from the pipe when the first reply doesn't hold them
                        // all.
                        val stub = Rpc.responseStub(pipe.transact(Rpc.shareEnumRequest("\\\\${server.address}")), pipe::read)
                        Rpc.diskShares(stub)
                    } finally {
                        runCatching { pipe.close() }
                    }
                } finally {
                    runCatching { ipc.close() }
                }
            } finally {
                runCatching { session.close() }
            }
        }
    }

    /** What has been learned about one host: whether its SMB port answered, the port, and the names heard for it. */
    internal class Candidate {
        /**
         * null until the sweep or a port change has tried a connection.
         */
        @Volatile var open: Boolean? = null
        @Volatile var port: Int = SMB_PORT
        /**
         * Maps each name to the highest rank it has been heard with.
         */
        val names = ConcurrentHashMap<String, Int>()

        /** The best-ranked name heard for the host, or its address when none was heard. */
        fun server(address: String): SmbServer {
            // Highest rank first, ties alphabetical: NAS from mDNS (2) beats nas-old from NetBIOS
            // (1).
            val name = names.entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                .firstOrNull()?.key ?: address
            // toSet passes a copy of the names, so later merges don't change a reported server.
            return SmbServer(address, name, port, names.keys.toSet())
        }
    }

    /**
     * prefix is the interface's prefix length, already limited to 8..30 by localNetworks.
     */
    internal class LocalNetwork(val nic: NetworkInterface, val address: Inet4Address, val prefix: Int)

    /** A minimal DCE/RPC client for listing a server's disk shares. */
    internal object Rpc {
        private const val SRVSVC = ""
        private const val NDR = ""
        /**
         * Operation number sent in the request header.
         */
        private const val NET_SHARE_ENUM = 15
        /**
         * Packet types found at byte 2 of each PDU header.
         */
        const val BIND_ACK = 12
        private const val REQUEST = 0
        private const val RESPONSE = 2
        private const val FAULT = 3

        // Largest fragment offered in the bind.
        private const val MAX_FRAGMENT = 4280
        /**
         * Flag bits in byte 3: first and last fragment together, or last only.
         */
        private const val FIRST_AND_LAST = 0x03
        private const val LAST = 0x02

        private fun ByteBuffer.header(type: Int, length: Int, call: Int) {
            // 16-byte header: version 5.0, type, first-and-last flags, little-endian data
            // representation, fragment length, zero auth length, call id.
            put(5).put(0).put(type.toByte()).put(0x03).put(0x10).put(0).put(0).put(0).putShort(length.toShort()).putShort(0).putInt(call)
        }
        private fun ByteBuffer.uuid(value: String) {
            // First three UUID fields follow the buffer's little-endian order, and the last eight
            // bytes stay in big-endian order.
            val uuid = UUID.fromString(value); val high = uuid.mostSignificantBits; val low = uuid.leastSignificantBits
            putInt((high ushr 32).toInt()).putShort((high ushr 16).toShort()).putShort(high.toShort())
            repeat(8) { put((low ushr (56 - 8 * it)).toByte()) }
        }

        fun bind(): ByteArray = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN).apply {
            // Max transmit and receive fragment sizes, association group 0, one context (id 0)
            // with one transfer syntax: interface UUID and version 3.0, then transfer syntax UUID
            // and version 2; the total is exactly 72 bytes.
            header(11, 72, 1); putShort(MAX_FRAGMENT.toShort()).putShort(MAX_FRAGMENT.toShort()).putInt(0); put(1).put(0).putShort(0).putShort(0).put(1).put(0); uuid(SRVSVC); putShort(3).putShort(0); uuid(
                NDR
            ); putInt(2)
        }.array()

        fun shareEnumRequest(serverName: String): ByteArray {
            val name = serverName + ""
            // The allocation leaves spare room, and only position() bytes are sent.
            val stub = ByteBuffer.allocate(16 + name.length * 2 + 48).order(ByteOrder.LITTLE_ENDIAN).apply {
                // Conformant varying string: referent, max count, offset 0, actual count, then
                // UTF-16 units, little-endian because of the buffer order.
                putInt(0x20000); putInt(name.length); putInt(0); putInt(name.length); name.forEach { putChar(it) }
                // Pads to 4 bytes: a 13-character name ends at 16+26=42, so two zero bytes are
                // added.
                repeat((4 - position() % 4) % 4) { put(0) }
                // Info level 1, then a level-1 container with a null array, preferred max length
                // −1, and a resume handle pointer to 0.
                putInt(1); putInt(1); putInt(0x20004); putInt(0); putInt(0); putInt(-1); putInt(0x20008); putInt(0)
            }
            val size = stub.position()
            return ByteBuffer.allocate(24 + size).order(ByteOrder.LITTLE_ENDIAN).apply {
                // Adds the allocation hint, context id 0 and the operation number; call id 2
                // follows the bind's 1.
                header(REQUEST, 24 + size, 2); putInt(size); putShort(0); putShort(NET_SHARE_ENUM.toShort()); put(stub.array(), 0, size)
            }.array()
        }

        /**
         * Reassembles a fragmented response, asking readMore for bytes until a whole fragment is
         * present, and appends each fragment's data after its 24-byte header until one has the
         * last flag.
         */
        fun responseStub(first: ByteArray, readMore: (ByteArray) -> Int): ByteArray {
            val frame = ByteArrayOutputStream().apply { write(first) }
            val stub = ByteArrayOutputStream()
            var offset = 0
            val buffer = ByteArray(8560)
            while (true) {
                val data = frame.toByteArray()
                // 16 bytes are needed before the fragment length can be read.
                if (data.size - offset < 16) {
                    val read = readMore(buffer)
                    if (read <= 0) throw IllegalStateException("The share list ended early.")
                    frame.write(buffer, 0, read)
                    continue
                }
                // wrap with an offset keeps absolute indexes, so the reads below add offset
                // themselves.
                val view = ByteBuffer.wrap(data, offset, data.size - offset).order(ByteOrder.LITTLE_ENDIAN)
                val type = data[offset + 2].toInt(); val flags = data[offset + 3].toInt()
                val length = view.getShort(offset + 8).toInt() and 0xffff
                if (data.size - offset < length) {
                    val read = readMore(buffer)
                    if (read <= 0) throw IllegalStateException("The share list ended early.")
                    frame.write(buffer, 0, read)
                    continue
                }
                if (type == FAULT) {
                    // The status follows the 24-byte header; 5 is access denied and becomes a
                    // sign-in prompt.
                    val error = view.getInt(offset + 24)
                    if (error == 5) throw SmbSignInNeeded("Sign-in needed to list shares."); throw IllegalStateException("The server couldn't list its shares (error 0x${Integer.toHexString(error)}).")
                }
                if (type != RESPONSE) throw IllegalStateException("Unexpected reply to the share list request.")
                // For a 100-byte fragment, bytes 24 to 99 are kept, and offset moves 100 to the
                // next header.
                stub.write(data, offset + 24, length - 24); offset += length
                if ((flags and LAST) != 0) return stub.toByteArray()
            }
        }

        fun diskShares(stub: ByteArray): List<String> {
            val view = ByteBuffer.wrap(stub).order(ByteOrder.LITTLE_ENDIAN)
            // Skips level and switch; a null container or array pointer means no shares, and count
            // is the array's max count.
            view.getInt(); view.getInt(); if (view.getInt() == 0) return emptyList(); view.getInt(); if (view.getInt() == 0) return emptyList(); val count = view.getInt()
            // Each entry is three ints (12 bytes), so a count the remaining bytes can't hold is
            // rejected before allocating.
            if (count < 0 || count > view.remaining() / 12) throw IllegalStateException("The share list was malformed.")
            fun align() = repeat((4 - view.position() % 4) % 4) { view.get() }
            // Each string is aligned to 4, then max count, offset and actual count precede the
            // UTF-16 units; a trailing NUL is trimmed.
            fun text(): String { align(); view.getInt(); view.getInt(); val length = view.getInt(); if (length < 0 || length > view.remaining() / 2) throw IllegalStateException("The share list was malformed."); return CharArray(length) { view.getChar() }.concatToString().trimEnd('\u0000') }
            // Fixed parts come first and strings follow in entry order, which is why the comment
            // is read even though it is discarded.
            val entries = List(count) { Triple(view.getInt(), view.getInt(), view.getInt()) }
            // Only type 0 without the top bit, a plain disk share, is kept; other types, special
            // shares and names ending in $ are dropped.
            return entries.mapNotNull { (nameRef, type, commentRef) -> val name = if (nameRef != 0) text() else ""; if (commentRef != 0) text(); name.takeIf { (type and 0x0fffffff) == 0 && (type and Int.MIN_VALUE) == 0 && it.isNotEmpty() && !it.endsWith("$") } }.sortedBy { it.lowercase() }
        }
    }
}

/**
 * Runs a blocking block on the IO dispatcher and returns its result to the suspending caller.
 */
suspend fun <T> smbWork(block: () -> T): T = withContext(Dispatchers.IO) {
    block()
}
