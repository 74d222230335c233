/*
 * Exposes LibrarySync.sync as a top-level call returning its CatalogUserState.
 */
package com.fensavan.tv

import android.content.Context

internal fun syncLibrary(context: Context, session: RemoteSession): CatalogUserState =
    LibrarySync.sync(context, session)
