package com.fensavan.tv

import kotlin.jvm.internal.Ref

internal class LoadedBatchStore(
    private val controller: CatalogController,
    private val playlist: RemotePlaylist,
    private val generation: LoadGeneration,
    private val stored: Ref.IntRef,
    private val total: Ref.ObjectRef<*>,
    private val groupsDone: Ref.ObjectRef<*>,
    private val groupsTotal: Ref.ObjectRef<*>,
    private val lastPublish: Ref.LongRef
): (Any?) -> Any? {

    override fun invoke(loaded: Any?): Any? {
        // Hands the loaded list to storeLoadedBatch. A null value passes the cast, but any
        // non-List value throws.
        return CatalogController.storeLoadedBatch(controller, playlist, generation, stored, total, groupsDone, groupsTotal, lastPublish, loaded as List<*>?)
    }
}
