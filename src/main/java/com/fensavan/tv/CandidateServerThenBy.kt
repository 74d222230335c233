/*
 * Wraps another entry comparator and breaks its ties by key in natural string order, so entries
 * with equal values put "a" before "b".
 */
package com.fensavan.tv

internal class CandidateServerThenBy(private val comparator: Comparator<Map.Entry<String, Comparable<Comparable<Any>>>>) : Comparator<Map.Entry<String, Comparable<Comparable<Any>>>> {
    override fun compare(a: Map.Entry<String, Comparable<Comparable<Any>>>, b: Map.Entry<String, Comparable<Comparable<Any>>>): Int { val previousCompare = comparator.compare(a, b); return if (previousCompare != 0) previousCompare else compareValues(a.key, b.key) }
}
