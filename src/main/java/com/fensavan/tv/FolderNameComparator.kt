/*
 * Orders folder names alphabetically regardless of letter case, by comparing their root-locale
 * lowercase forms.
 */
package com.fensavan.tv

import java.util.Locale

class FolderNameComparator : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        return compareValues(first.lowercase(Locale.ROOT), second.lowercase(Locale.ROOT))
    }
}
