/*
 * Holds a folder source's URL and optional request settings read from JSON, and turns the
 * non-empty settings into HTTP request headers.
 */
package com.fensavan.tv

import okhttp3.Credentials
import org.json.JSONObject

data class FolderSourceConfig(
    val url: String,
    val username: String,
    val password: String,
    val referer: String,
    val userAgent: String
) {
    fun headers(): Map<String, String> = buildMap {
        // Either credential alone is enough, so a username with an empty password still sends a
        // UTF-8 Basic Authorization header.
        if (username.isNotEmpty() || password.isNotEmpty()) {
            put("Authorization", Credentials.basic(username, password, Charsets.UTF_8))
        }
        if (referer.isNotEmpty()) put("Referer", referer)
        if (userAgent.isNotEmpty()) put("User-Agent", userAgent)
    }

    companion object {
        /**
         * optString turns missing keys into empty strings; url, referer and userAgent are trimmed,
         * while credentials stay as given.
         */
        fun from(json: JSONObject) = FolderSourceConfig(
            url = json.optString("url").trim(),
            username = json.optString("username"),
            password = json.optString("password"),
            referer = json.optString("referer").trim(),
            userAgent = json.optString("userAgent").trim()
        )
    }
}
