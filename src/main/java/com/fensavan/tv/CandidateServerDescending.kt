package com.fensavan.tv

import kotlin.comparisons.compareValues

internal class CandidateServerDescending<T> : Comparator<Map.Entry<String, Comparable<Comparable<Any>>>> {
    /**
     * Swapped arguments, so larger values sort first.
     */
    override fun compare(a: Map.Entry<String, Comparable<Comparable<Any>>>, b: Map.Entry<String, Comparable<Comparable<Any>>>): Int = compareValues(b.value, a.value)
}
