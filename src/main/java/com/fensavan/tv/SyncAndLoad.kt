/*
 * Syncs the remote source list, chooses which sources to reload, then loads them one by one while
 * publishing progress through the shared sources, loads, message and dataVersion state. A source's
 * failure is recorded in loads, except RemoteApiException, which aborts the whole run.
 */
package com.fensavan.tv

internal suspend fun CatalogController.syncAndLoad(
    session: RemoteSession,
    onlySourceId: String?,
    onlyDue: Boolean,
    full: Boolean,
) {
    val remoteSources = RemoteSyncClient.sync(session, context)
    plan = PlanStore.load(context)
    val staleSourceIds = database.syncSources(remoteSources)
    // Precedence: a specific source id wins, then due-or-stale sources, then all sources when
    // full; otherwise only stale ones.
    val targets = when {
        onlySourceId != null -> remoteSources.filter { it.id == onlySourceId }
        onlyDue -> {
            val dueIds = database.dueSourceIds(CATALOG_REFRESH_INTERVAL_MILLIS)
            remoteSources.filter { it.id in staleSourceIds || it.id in dueIds }
        }
        full -> remoteSources
        else -> remoteSources.filter { it.id in staleSourceIds }
    }
    // Cached Stalker categories are keyed "<sourceId>|..."; drop those of the sources being reloaded.
    targets.forEach { source -> stalkerCategories.keys.removeAll { it.startsWith("${source.id}|") } }
    val previousSources = sources
    sources = database.sources()
    loads = targets.associate { it.id to SourceLoad(0) }
    publishSummaries()
    if (targets.isNotEmpty() || sources != previousSources) dataVersion++
    targets.forEach { source ->
        try {
            loadSource(source)
            loads = loads - source.id
        } catch (error: Exception) {
            // Remote API errors stop the loop; other failures are kept so later sources still
            // load.
            if (error is RemoteApiException) throw error
            loads = loads + (source.id to SourceLoad(0, failure = error.message ?: "Could not load this source."))
        }
        sources = database.sources()
        publishSummaries()
        dataVersion++
    }
    val failed = loads.values.mapNotNull { it.failure }
    message = if (failed.isEmpty()) null else "Some sources could not be loaded. See Sources for details."
}
