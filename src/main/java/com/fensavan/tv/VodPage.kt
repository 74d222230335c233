/*
 * One page of channels with the total item count and page size.
 */
package com.fensavan.tv

data class VodPage(val items: List<Channel>, val totalItems: Int, val pageSize: Int)
