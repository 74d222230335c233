/*
 * Exception with a message and a flag for expired authorization, false by default.
 */
package com.fensavan.tv

internal class PortalResponseException(
    message: String,
    val authorizationExpired: Boolean = false,
) : Exception(message)
