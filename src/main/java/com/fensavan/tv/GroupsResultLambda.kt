package com.fensavan.tv

import kotlin.jvm.internal.Ref

internal class GroupsResultLambda(
    private val controller: CatalogController,
    private val playlist: RemotePlaylist,
    private val generation: LoadGeneration,
    private val intRef: Ref.IntRef,
    private val objRef1: Ref.ObjectRef<*>,
    private val objRef2: Ref.ObjectRef<*>,
    private val objRef3: Ref.ObjectRef<*>,
    private val longRef: Ref.LongRef
): (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        // Hands the loaded list to applyLoadedGroups. A null value passes the cast, but any
        // non-List value throws.
        return CatalogController.applyLoadedGroups(controller, playlist, generation, intRef, objRef1, objRef2, objRef3, longRef, p1 as List<*>?)
    }
}
