// Stand-in: the app's own backend (ServerConfig.url), written from the calls of RemoteSyncClient,
// LibrarySync, AppUpdater, FeatureStore and PlaylistFromPhone. It keeps everything in memory and
// serves /api on 127.0.0.1: users with salted password hashes, a proof-of-work captcha checked on
// register (with e-mail verification when `verifyEmail` is set), HS256 JWTs with exp, refresh tokens, device codes (approved by approve() or by a
// signed-in POST /api/auth/device-codes/approve), playlists, library changes by revision, playlist
// links (used by useLink() or POST /api/playlist-links/use), device seats with a limit that answers
// 403 DEVICE_LIMIT, and /app/latest with a small download and its SHA-256. The plan is the free
// tier; test code may set `paid`. Start it with BackendServer() and run the app with
// -Dfensavan.server=<url>.
package com.fensavan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class BackendServer(port: Int = 0) : AutoCloseable {
    class Problem(val status: Int, val code: String, message: String) : Exception(message)

    private class User(val email: String, val salt: String, var hash: String, var verified: Boolean) {
        val playlists = linkedMapOf<String, JSONObject>()
        val devices = linkedSetOf<String>()
        val library = linkedMapOf<String, Pair<Long, JSONObject>>()
        var revision = 0L
    }

    private class DeviceCode(val userCode: String, val expiresAt: Long) {
        var email: String? = null
        var consumed = false
    }

    private class Link(val id: String, val code: String, val email: String, val expiresAt: Long) {
        var playlistName: String? = null
    }

    private val maxNumber = 20_000
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes)
    private val users = mutableMapOf<String, User>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val captchas = mutableMapOf<String, Long>()
    private val deviceCodes = mutableMapOf<String, DeviceCode>()
    private val links = mutableMapOf<String, Link>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** False answers the free tier; test code may set true for the paid plan. */
    @Volatile var paid = false
    /** True makes a new account wait for verify() before it can sign in. */
    @Volatile var verifyEmail = false
    @Volatile var deviceLimit = 2
    @Volatile var tokenSeconds = 7L * 24 * 3600
    @Volatile var linkSeconds = 900L
    /** Builds below this version code are told an update is required. */
    @Volatile var minimumVersionCode = 0
    val updateFile: ByteArray = ByteArray(3000) { (it % 251).toByte() }
    @Volatile var updateSha256: String = hex(MessageDigest.getInstance("SHA-256").digest(updateFile))

    init {
        server.createContext("/api/") { exchange ->
            exchange.use {
                val (status, body) = try {
                    synchronized(this) { 200 to route(it) }
                } catch (p: Problem) {
                    p.status to JSONObject().put("code", p.code).put("error", p.message)
                }
                if (body is ByteArray) return@use
                val bytes = body.toString().toByteArray()
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(status, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        server.start()
    }

    /** What a signed-in phone does on the verification page: it approves the code for [email]. */
    @Synchronized fun approve(userCode: String, email: String) {
        val code = deviceCodes.values.firstOrNull { it.userCode == userCode && !it.consumed }
            ?: throw Problem(404, "NOT_FOUND", "Unknown code.")
        if (email !in users) throw Problem(404, "NOT_FOUND", "Unknown account.")
        code.email = email
    }

    /** What the verification link in the email does. */
    @Synchronized fun verify(email: String) { users.getValue(email).verified = true }

    /** What the phone does with a playlist link: it adds the playlist to the link owner's account. */
    @Synchronized fun useLink(code: String, name: String, sourceType: String, config: JSONObject) {
        val link = links.values.firstOrNull { it.code == code && it.playlistName == null }
            ?.takeIf { System.currentTimeMillis() < it.expiresAt }
            ?: throw Problem(410, "LINK_EXPIRED", "This code has expired.")
        addPlaylist(users.getValue(link.email), name, sourceType, config)
        link.playlistName = name
    }

    private fun route(exchange: HttpExchange): Any {
        val path = exchange.requestURI.path.removePrefix("/api")
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val segments = path.trim('/').split('/')
        return when {
            path == "/captcha" -> captcha()
            path == "/features" -> JSONObject().put("qrLogin", true).put("pictureInPicture", true).put("playlistQr", true)
            path == "/auth/register" -> register(body)
            path == "/auth/login" -> {
                val user = users[body.optString("email").lowercase()]
                if (user == null || user.hash != hash(user.salt, body.optString("password"))) {
                    throw Problem(401, "INVALID_CREDENTIALS", "Wrong email or password.")
                }
                if (!user.verified) throw Problem(403, "EMAIL_NOT_VERIFIED", "Open the verification link sent to ${user.email} first.")
                tokens(user.email)
            }
            path == "/auth/refresh" -> {
                val email = refreshTokens.remove(body.optString("refreshToken"))?.takeIf { it in users }
                    ?: throw Problem(401, "INVALID_REFRESH", "Sign in again.")
                tokens(email)
            }
            path == "/auth/device-session" -> tokens(email(exchange, allowExpired = true))
            path == "/auth/device-codes" -> {
                val code = DeviceCode(randomCode(), System.currentTimeMillis() + 600_000)
                val id = UUID.randomUUID().toString()
                deviceCodes[id] = code
                JSONObject().put("deviceCode", id).put("userCode", code.userCode)
                    .put("verificationUrl", "$url/activate?code=${code.userCode}").put("linkUrl", "$url/activate")
                    .put("expiresIn", 600).put("interval", 2)
            }
            path == "/auth/device-codes/poll" -> {
                val code = deviceCodes[body.optString("deviceCode")] ?: throw Problem(404, "NOT_FOUND", "Unknown code.")
                if (code.consumed || System.currentTimeMillis() >= code.expiresAt) throw Problem(410, "GONE", "Code expired.")
                val email = code.email ?: return JSONObject().put("status", "pending")
                code.consumed = true
                tokens(email).put("status", "approved").put("email", email)
            }
            path == "/auth/device-codes/approve" -> { approve(body.optString("userCode"), email(exchange)); JSONObject() }
            path == "/playlist-links/use" -> {
                useLink(body.optString("code"), body.optString("name"), body.optString("sourceType"), body.optJSONObject("config") ?: JSONObject())
                JSONObject()
            }
            path == "/auth/account/delete" -> {
                val user = users.getValue(email(exchange))
                if (user.hash != hash(user.salt, body.optString("password"))) throw Problem(403, "WRONG_PASSWORD", "Wrong password.")
                users.remove(user.email)
                refreshTokens.values.removeAll { it == user.email }
                JSONObject()
            }
            path == "/app/latest" -> latest(exchange)
            path == "/app/download" -> download(exchange)
            segments[0] == "client" -> client(users[email(exchange)] ?: throw Problem(401, "UNAUTHORIZED", "Sign in again."), method, segments, body)
            else -> throw Problem(404, "NOT_FOUND", "No such path.")
        }
    }

    private fun client(user: User, method: String, segments: List<String>, body: JSONObject): JSONObject {
        val id = segments.getOrNull(2)
        return when ("$method ${segments[1]}") {
            "POST sync" -> {
                val installId = body.optString("installId")
                if (installId !in user.devices && user.devices.size >= deviceLimit) {
                    throw Problem(403, "DEVICE_LIMIT", "This account is already used on $deviceLimit devices.")
                }
                user.devices += installId
                JSONObject().put("plan", plan()).put("playlists", JSONArray(user.playlists.values))
            }
            "POST devices" -> { user.devices -= body.optString("installId"); JSONObject() }
            "POST playlists" -> addPlaylist(user, body.optString("name"), body.optString("sourceType"), body.getJSONObject("config"))
            "PUT playlists" -> (user.playlists[id] ?: throw Problem(404, "NOT_FOUND", "No such playlist."))
                .put("name", body.optString("name")).put("sourceType", body.optString("sourceType")).put("config", body.getJSONObject("config"))
            "DELETE playlists" -> { user.playlists.remove(id) ?: throw Problem(404, "NOT_FOUND", "No such playlist."); JSONObject() }
            "POST playlist-links" -> {
                val link = Link(UUID.randomUUID().toString(), randomCode(), user.email, System.currentTimeMillis() + linkSeconds * 1000)
                links[link.id] = link
                JSONObject().put("id", link.id).put("url", "$url/add?code=${link.code}").put("shortUrl", "$url/add")
                    .put("code", link.code).put("expiresIn", linkSeconds)
            }
            "GET playlist-links" -> {
                val link = links[id]?.takeIf { it.email == user.email } ?: throw Problem(404, "NOT_FOUND", "No such link.")
                val name = link.playlistName
                when {
                    name != null -> JSONObject().put("status", "used").put("playlist", JSONObject().put("name", name))
                    System.currentTimeMillis() >= link.expiresAt -> JSONObject().put("status", "expired")
                    else -> JSONObject().put("status", "pending")
                }
            }
            "DELETE playlist-links" -> { links.remove(id); JSONObject() }
            "POST library" -> {
                val changes = body.optJSONArray("changes") ?: JSONArray()
                for (index in 0 until changes.length()) {
                    val change = changes.getJSONObject(index)
                    user.library["${change.optString("kind")}|${change.optString("key")}"] = ++user.revision to change
                }
                val since = body.optLong("since")
                JSONObject().put("revision", user.revision)
                    .put("items", JSONArray(user.library.values.filter { it.first > since }.map { it.second }))
            }
            else -> throw Problem(404, "NOT_FOUND", "No such path.")
        }
    }

    private fun addPlaylist(user: User, name: String, sourceType: String, config: JSONObject): JSONObject {
        val id = UUID.randomUUID().toString()
        return JSONObject().put("id", id).put("name", name).put("sourceType", sourceType).put("config", config)
            .put("addedAt", java.time.Instant.now().toString()).put("scope", "account").put("editable", true)
            .also { user.playlists[id] = it }
    }

    private fun plan(): JSONObject {
        val free = JSONArray(listOf("live"))
        val all = JSONArray(listOf("live", "movies", "series", "media"))
        return JSONObject().put("tier", if (paid) "premium" else "free").put("playableSections", if (paid) all else free)
            .put("terms", JSONObject().put("freeSections", free)).put("maxDevices", deviceLimit).put("maxPlaylists", if (paid) 20 else 1)
    }

    private fun captcha(): JSONObject {
        val salt = hex(ByteArray(12).also(random::nextBytes))
        val challenge = hex(MessageDigest.getInstance("SHA-256").digest("$salt${random.nextInt(maxNumber + 1)}".toByteArray()))
        captchas[challenge] = System.currentTimeMillis()
        return JSONObject().put("algorithm", "SHA-256").put("challenge", challenge).put("salt", salt)
            .put("maxNumber", maxNumber).put("signature", sign("$salt.$challenge.$maxNumber"))
    }

    private fun register(body: JSONObject): JSONObject {
        val captcha = body.optJSONObject("captcha") ?: JSONObject()
        val salt = captcha.optString("salt")
        val challenge = captcha.optString("challenge")
        val issuedAt = captchas.remove(challenge)
        val solved = hex(MessageDigest.getInstance("SHA-256").digest("$salt${captcha.optLong("number", -1)}".toByteArray()))
        if (issuedAt == null || System.currentTimeMillis() - issuedAt < 1_000 || solved != challenge ||
            captcha.optString("signature") != sign("$salt.$challenge.$maxNumber")
        ) {
            throw Problem(400, "CAPTCHA_FAILED", "The anti-bot check failed. Try again.")
        }
        val email = body.optString("email").trim().lowercase()
        if (!email.contains('@')) throw Problem(400, "INVALID_EMAIL", "Enter a valid email address.")
        if (email in users) throw Problem(409, "EMAIL_TAKEN", "An account with this email already exists.")
        val salted = hex(ByteArray(16).also(random::nextBytes))
        users[email] = User(email, salted, hash(salted, body.optString("password")), !verifyEmail)
        return if (verifyEmail) JSONObject().put("verificationRequired", true) else tokens(email)
    }

    private fun tokens(email: String): JSONObject {
        val refresh = UUID.randomUUID().toString()
        refreshTokens[refresh] = email
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val exp = System.currentTimeMillis() / 1000 + tokenSeconds
        val payload = encoder.encodeToString(JSONObject().put("sub", email).put("exp", exp).put("jti", refresh).toString().toByteArray())
        return JSONObject().put("user", JSONObject().put("email", email))
            .put("accessToken", "$header.$payload.${sign("$header.$payload")}").put("refreshToken", refresh)
    }

    /** The email of a valid bearer token; expired tokens pass only for device-session. */
    private fun email(exchange: HttpExchange, allowExpired: Boolean = false): String {
        val parts = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").split('.')
        val payload = parts.takeIf { it.size == 3 && sign("${it[0]}.${it[1]}") == it[2] }
            ?.let { JSONObject(String(Base64.getUrlDecoder().decode(it[1]))) }
        return payload?.takeIf { allowExpired || it.optLong("exp") * 1000 > System.currentTimeMillis() }
            ?.optString("sub")?.takeIf { it in users }
            ?: throw Problem(401, "UNAUTHORIZED", "Sign in again.")
    }

    private fun latest(exchange: HttpExchange): JSONObject {
        val running = exchange.requestURI.query.orEmpty().substringAfter("versionCode=", "0").substringBefore('&').toInt()
        return JSONObject().put("updateRequired", running < minimumVersionCode).put(
            "latest",
            JSONObject().put("versionCode", 34).put("versionName", "0.6.0").put("notes", "Fixes.")
                .put("sha256", updateSha256).put("sizeBytes", updateFile.size).put("downloadUrl", "/api/app/download"),
        )
    }

    /** Sends the update file, from the byte a Range header names when there is one. */
    private fun download(exchange: HttpExchange): ByteArray {
        val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toInt() ?: 0
        val bytes = updateFile.copyOfRange(from, updateFile.size)
        exchange.sendResponseHeaders(if (from > 0) 206 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
        return bytes
    }

    private fun randomCode() = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }
        .joinToString("").let { "${it.take(4)}-${it.drop(4)}" }

    private fun hash(salt: String, password: String) = hex(MessageDigest.getInstance("SHA-256").digest("$salt$password".toByteArray()))

    private fun sign(text: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray()))

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    override fun close() = server.stop(0)
}
