package com.fensavan.tv

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

class PhoneVodShelvesLoadShelf(private val shelves: SnapshotStateMap<String, List<Channel>?>, private val group: String, private val loadShelf: suspend (String) -> List<Channel>) : suspend (CoroutineScope) -> Unit {
override suspend operator fun invoke(coroutineScope: CoroutineScope){
        // A null value still counts as present, so an in-flight load blocks repeats.
        if (shelves.containsKey(group)) return
        // Reserve the entry so the shelf is requested only once
        shelves[group] = null
// Failure stores an empty list; the key stays, so it is never retried.
var result = runCatching { loadShelf(group) }
        shelves[group] = result.getOrDefault(emptyList())
    }
}
