/*
 * Builds group labels for the picker. Live TV names come straight from stored groups, while other
 * sections rebuild vodGroups from each VOD source, so callers should read vodGroups only after
 * this runs. When several sources are shown, labels get a source-name prefix, except for media
 * sources.
 */
package com.fensavan.tv

private fun CatalogController.loadGroupNames(
    current: CatalogController.Query
): List<String> {
    if (current.section == "Live TV") {
        return database.groups("Live TV", current.sourceIds).map { it.name }
    }
    val vodSources = vodSources(current.sourceIds, current.section)
    val multipleSources = vodSources.size > 1
    this.vodGroups = vodSources.flatMap { source ->
        val sourceConfig = database.sourceConfig(source.id) ?: return@flatMap emptyList()
        val options = buildList {
            when {
                source.type == "m3u" || isMediaSource(source.type) -> database
                    .groups(current.section, setOf(source.id))
                    .forEach { add(it.name to it.name) }

                source.type == "stalker" -> {
                    val cacheKey = "${source.id}|${current.section}"
                    // Stalker results are cached per source and section, including the empty list
                    // from a failed request, so a failure is not retried while that entry stays.
                    stalkerCategories.getOrPut(cacheKey) {
                        runCatching {
                            StalkerPortalClient.vodCategories(
                                StalkerSourceConfig.from(sourceConfig),
                                current.section
                            )
                        }.getOrDefault(emptyList())
                    }.filter { it.id != "*" }
                        .forEach { add(it.id to it.title) }
                }

                else -> {
                    // Other sources read the database category cache first and query the network
                    // only when it is absent; only successful fetches are saved, so a failure is
                    // retried next time.
                    val categories = database.cachedCategories(source.id, current.section)
                        ?.map { it.first }
                        ?: run {
                            val fetched = runCatching {
                                XtreamClient.categories(XtreamConfig.from(sourceConfig), current.section)
                            }
                            fetched.onSuccess { database.saveCategories(source.id, current.section, it) }
                            fetched.getOrNull().orEmpty()
                        }
                    categories.forEach { add(it.id to it.name) }
                }
            }
        }
        options.map { (id, name) ->
            CatalogController.VodGroup(
                label = if (multipleSources && !isMediaSource(source.type)) "${source.name} · $name" else name,
                source = source,
                categoryId = id,
                name = name
            )
        }
    }
    return vodGroups.map { it.label }
}
