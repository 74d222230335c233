/*
 * Records one favorite or recent library change, possibly a removal, with its key and time.
 */
package com.fensavan.tv

data class LibraryChange(
    val kind: String,
    val key: String,
    val at: Long,
    val removed: Boolean,
    val channel: Channel?
) {
    /**
     * Ignores removed and channel when comparing.
     */
    fun sameAs(other: LibraryChange) = kind == other.kind && key == other.key && at == other.at
    companion object {
        const val FAVORITE = "favorite"
        const val RECENT = "recent"
    }
}
