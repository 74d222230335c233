/*
 * Forwards device unregistration for the given session to RemoteSyncClient.
 */
package com.fensavan.tv

import android.content.Context

internal fun unregisterSessionDevice(session: RemoteSession, context: Context) {
    RemoteSyncClient.unregisterDevice(session, context)
}
