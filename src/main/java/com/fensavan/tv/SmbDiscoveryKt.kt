package com.fensavan.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs blocking SMB work on the IO dispatcher, off the caller's thread.
 */
suspend fun <T> smbWork(block: () -> T): T = withContext(Dispatchers.IO) {
    block()
}
