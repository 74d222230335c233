/*
 * Reads one 200-item page of a VOD group from the local database, starting at offset.
 */
package com.fensavan.tv

internal suspend fun CatalogController.loadXtreamPage(
    current: CatalogController.Query,
    group: CatalogController.VodGroup,
    offset: Int,
): List<Channel> = database.page(current.section, setOf(group.source.id), group.name, current.search, 200, offset)
