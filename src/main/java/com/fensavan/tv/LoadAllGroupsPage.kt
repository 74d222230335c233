/*
 * Fetches the rest of a 60-row page across every category; for example, offset 60 with 20
 * collected asks for 40 rows from 80.
 */
package com.fensavan.tv

private fun CatalogController.loadAllGroupsPage(
    current: CatalogController.Query,
    ids: Set<String>,
    collected: List<Channel>,
    offset: Int
): List<Channel> = database.page(
    section = current.section,
    sourceIds = ids,
    category = null,
    query = current.search,
    limit = 60 - collected.size,
    offset = offset + collected.size
)
