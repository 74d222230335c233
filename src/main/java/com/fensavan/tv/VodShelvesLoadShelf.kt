package com.fensavan.tv

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

class VodShelvesLoadShelf(private val shelves: SnapshotStateMap<String, List<Channel>?>, private val group: String, private val loadShelf: suspend (String) -> List<Channel>) : suspend (CoroutineScope) -> Unit {
override suspend operator fun invoke(coroutineScope: CoroutineScope){
        // A null value still counts as present, so an in-flight load blocks repeats.
        if (shelves.containsKey(group)) return
        // Reserve the entry so the shelf is requested only once
        shelves[group] = null
// Failure stores an empty list; the key stays, so it is never retried. A cancelled load drops
// the reservation, so the shelf loads again when it next shows.
val result = runCatching { loadShelf(group) }
        result.exceptionOrNull()?.let { if (it is CancellationException) { shelves.remove(group); throw it } }
        shelves[group] = result.getOrDefault(emptyList())
    }
}
