/*
 * Immutable value holding a nullable expiresAt, a nullable maxConnections and a required format.
 */
package com.fensavan.tv

data class XtreamAccount(val expiresAt: Long?, val maxConnections: Int?, val format: String)
