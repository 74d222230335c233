package com.fensavan.tv

import android.content.Context

/**
 * Passes a null session through unchanged; LibrarySync.sync decides how to handle it.
 */
internal fun syncLibrary(context: Context, session: RemoteSession?): CatalogUserState =
    LibrarySync.sync(context, session)
