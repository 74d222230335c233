package com.fensavan.tv

data class Programme(
    val start: Long,
    val end: Long,
    val title: String,
    val subtitle: String? = null,
    val description: String? = null,
    val category: String? = null,
) {
    /** Elapsed fraction of the programme at [now], clamped to [0, 1]. */
    fun progress(now: Long): Float {
        // A length of at least 1 avoids dividing by zero when end <= start.
        val length = (end - start).coerceAtLeast(1L)
        // E.g. start=1000, end=3000, now=1500 gives 500/2000 = 0.25.
        return ((now - start).toFloat() / length).coerceIn(0f, 1f)
    }
}
