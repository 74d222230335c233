/*
 * Orders map entries by value from largest to smallest; keys are ignored.
 */
package com.fensavan.tv

internal class CandidateServerDescending : Comparator<Map.Entry<String, Comparable<Comparable<Any>>>> {
    override fun compare(a: Map.Entry<String, Comparable<Comparable<Any>>>, b: Map.Entry<String, Comparable<Comparable<Any>>>): Int = compareValues(b.value, a.value)
}
