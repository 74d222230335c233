/*
 * Exception carrying a numeric status code and an optional string code alongside its message.
 */
package com.fensavan.tv

class RemoteApiException(
    val statusCode: Int,
    val code: String?,
    message: String,
) : Exception(message)
