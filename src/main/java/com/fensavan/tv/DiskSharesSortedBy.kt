/*
 * Sorts names case-insensitively using root-locale lowercasing, so "A" and "a" compare equal.
 */
package com.fensavan.tv

import java.util.Locale

internal class DiskSharesSortedBy : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(a.lowercase(Locale.ROOT), b.lowercase(Locale.ROOT))
}
