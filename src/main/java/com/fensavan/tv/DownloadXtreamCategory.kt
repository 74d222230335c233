/*
 * Fetches one Xtream category using the source's stored config and stores its items; any failure,
 * even a missing config, becomes a failed Result.
 */
package com.fensavan.tv

internal suspend fun CatalogController.downloadXtreamCategory(
    group: CatalogController.VodGroup,
    current: CatalogController.Query,
    category: XtreamCategory,
): Result<Unit> = runCatching {
    val config = XtreamConfig.from(checkNotNull(database.sourceConfig(group.source.id)) { "Source not found." })
    // Any section other than exactly "Movies" is fetched as series.
    val result = if (current.section == "Movies") {
        XtreamClient.movies(config, category)
    } else {
        XtreamClient.series(config, category)
    }
    database.storeCategoryItems(group.source.id, current.section, category, result)
}
