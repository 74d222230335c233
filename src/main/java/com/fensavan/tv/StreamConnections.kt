/*
 * Shares one OkHttpClient for stream requests and lets callers close its idle pooled connections.
 * The pool keeps at most four idle connections, each for fifteen seconds.
 */
package com.fensavan.tv

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

object StreamConnections {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(4, 15, TimeUnit.SECONDS))
        .followRedirects(true)
        .followSslRedirects(true)
        // Reports a 407 as a 403 carrying the message "407".
        .addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            if (response.code == 407) {
                response.newBuilder().code(403).message(PROVIDER_407).build()
            } else {
                response
            }
        }
        .build()

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Evicts now and again one second later on the main looper, so connections that went idle in
     * between are also closed.
     */
    fun closeIdle() {
        evict()
        // Evicts once more a second later.
        handler.postDelayed(::evict, 1_000L)
    }

    private fun evict() {
        // Eviction runs on a new thread, so the calling thread never does the pool work itself.
        Thread { client.connectionPool.evictAll() }.start()
    }
}
