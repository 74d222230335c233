/*
 * Stores three feature flags in private shared preferences and serves them as AppFeatures. refresh
 * fetches the flags from RemoteSyncClient on the IO dispatcher, saves them with apply and returns
 * the fetched values. If the fetch or the save throws, it returns whatever load reads from storage
 * instead.
 */
package com.fensavan.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FeatureStore {
    private const val PREFERENCES = "fensavan_features"

    fun load(context: Context): AppFeatures {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Each flag reads as true when its key is absent, for example before any refresh has saved
        // a value.
        return AppFeatures(
            qrLogin = prefs.getBoolean("qr_login", true),
            pictureInPicture = prefs.getBoolean("picture_in_picture", true),
            playlistQr = prefs.getBoolean("playlist_qr", true)
        )
    }

    /**
     * Callers must be in a coroutine, and withContext keeps the network call and preference access
     * off the calling thread.
     */
    suspend fun refresh(context: Context, baseUrl: String): AppFeatures = withContext(Dispatchers.IO) {
        try {
            val features = RemoteSyncClient.features(baseUrl)
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("qr_login", features.qrLogin)
                .putBoolean("picture_in_picture", features.pictureInPicture)
                .putBoolean("playlist_qr", features.playlistQr)
                .apply()
            features
        } catch (e: Exception) {
            // Fall back to the last stored features when the remote fetch or save fails
            load(context)
        }
    }
}
