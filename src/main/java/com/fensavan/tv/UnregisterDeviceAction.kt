/*
 * Unregisters the device for a fixed session and context.
 */
package com.fensavan.tv

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class UnregisterDeviceAction(
    private val session: RemoteSession,
    private val context: Context
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit> {
        // A thrown failure is returned as Result.failure, not rethrown.
        return runCatching {
            RemoteSyncClient.unregisterDevice(session, context)
        }
    }
}
