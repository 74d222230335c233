package com.fensavan.tv

import android.content.Context

/**
 * The server URL is fixed and cannot be edited. The system property fensavan.server points runs
 * and tests at a backend on this machine; without it the default stays.
 */
internal object ServerConfig {
    val editable: Boolean
        get() = false

    val url: String
        get() = RemoteSyncClient.normalizeBaseUrl(System.getProperty("fensavan.server") ?: "https://tv-server.example")

    fun restoreSession(context: Context): RemoteSession? {
        val session = SecureSessionStore.load(context) ?: return null
        // Both URLs go through normalizeBaseUrl, so the comparison uses the same form on each
        // side.
        if (!editable && RemoteSyncClient.normalizeBaseUrl(session.baseUrl) != url) {
            // A session saved for a different server is dropped.
            SecureSessionStore.clear(context)
            return null
        }
        return session
    }
}
