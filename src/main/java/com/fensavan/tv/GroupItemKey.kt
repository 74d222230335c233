/*
 * Turns a per-item key function into an index lookup over items; an out-of-range index throws.
 */
package com.fensavan.tv

class GroupItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
