/*
 * Delegates to nextUnloadedGroup for the query's section, ignoring other query fields.
 */
package com.fensavan.tv

private fun CatalogController.nextGroupToLoad(
    xtream: List<CatalogSource>,
    current: CatalogController.Query
): Pair<CatalogSource, XtreamCategory>? = this.nextUnloadedGroup(xtream, current.section)
