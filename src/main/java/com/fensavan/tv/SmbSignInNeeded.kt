package com.fensavan.tv

/** Signals that the server asks for a log-in. */
class SmbSignInNeeded(message: String) : Exception(message)
