/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.fensavan.tv

class MovieDetailsKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
