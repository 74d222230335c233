/*
 * Delegates catalog clearing to the given controller's clear method.
 */
package com.fensavan.tv

internal fun clearCatalog(catalog: CatalogController) {
    catalog.clear()
}
