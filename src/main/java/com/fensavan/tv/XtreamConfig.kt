/*
 * Builds an Xtream Codes login from a source's JSON config. It reads the login either from
 * explicit fields or from a playlist URL's query string. The from function is the entry point, and
 * it throws when neither source yields a login. fromPlaylistUrl returns null instead of throwing.
 */
package com.fensavan.tv

import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

data class XtreamConfig(val serverUrl: String, val username: String, val password: String) {
    companion object {
        /**
         * The presence of serverUrl alone picks the explicit branch. After that, getString throws
         * a JSONException if username or password is absent.
         */
        fun from(config: JSONObject): XtreamConfig = if (config.has("serverUrl")) {
            XtreamConfig(
                serverUrl = config.getString("serverUrl").trim().trimEnd(*charArrayOf()),
                username = config.getString("username"),
                password = config.getString("password"),
            )
        } else {
            fromPlaylistUrl(config.optString("url"))
                ?: throw IllegalStateException("This source has no Xtream Codes login.")
        }

        @Throws(UnsupportedEncodingException::class)
        fun fromPlaylistUrl(url: String): XtreamConfig? {
            // A malformed URI yields null rather than propagating the exception.
            val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
            val path = uri.rawPath.orEmpty()
            if (uri.scheme == null || uri.rawAuthority == null || !path.endsWith("", ignoreCase = true)) return null
            val params = uri.rawQuery.orEmpty().split(*charArrayOf()).mapNotNull {
                val key = it.substringBefore('=', "")
                // A part with no '=' gets an empty key and is dropped. Keys are lowercased so that
                // USERNAME matches, and values are URL-decoded, so password=a%20b becomes "a b".
                // For a repeated key, toMap keeps the last value.
                if (key.isEmpty()) null else key.lowercase() to URLDecoder.decode(it.substringAfter('=', it), "UTF-8")
            }.toMap()
            // A missing or blank username or password means no login, so the result is null.
            val username = params["username"]?.takeIf(String::isNotBlank) ?: return null
            val password = params["password"]?.takeIf(String::isNotBlank) ?: return null
            return XtreamConfig(
                serverUrl = "${uri.scheme}://${uri.rawAuthority}${path.dropLast(8)}",
                username = username,
                password = password,
            )
        }
    }
}
