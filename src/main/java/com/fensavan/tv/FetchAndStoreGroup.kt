/*
 * Fetches one Xtream category's items, stores them, and adds a source|section|category key to
 * failedGroups if any step throws; the Result carries the outcome.
 */
package com.fensavan.tv

private fun CatalogController.fetchAndStoreGroup(
    next: Pair<CatalogSource, XtreamCategory>,
    current: CatalogController.Query
): Result<Unit> = runCatching {
    val config = XtreamConfig.from(database.sourceConfig(next.first.id) ?: error("Source not found."))
    // Any section other than "Movies" is fetched as series.
    val items = if (current.section == "Movies")
        XtreamClient.movies(config, next.second)
    else
        XtreamClient.series(config, next.second)
    database.storeCategoryItems(next.first.id, current.section, next.second, items)
    Unit
}.also { result ->
    if (result.isFailure) {
        this.failedGroups += "${next.first.id}|${current.section}|${next.second.id}"
    }
}
