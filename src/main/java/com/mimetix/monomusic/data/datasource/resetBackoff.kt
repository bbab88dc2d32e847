package com.mimetix.monomusic.data.datasource

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

suspend fun WebDavDataSource.resetBackoff() {
    // If cancelled during this wait, the backoff flag is never cleared.
    delay(10000)
    concurrencyLock.withLock { isBackingOff = false }
}
