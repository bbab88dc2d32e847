package com.mimetix.monomusic.data.datasource

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

suspend fun WebDavDataSource.runParseLoop(scope: CoroutineScope, isSmartMode: Boolean) {
    val finishedCount = AtomicInteger(0)
    while (scope.isActive) {
        // Nothing queued and nothing running: wait once more, then stop if still idle
        if (parseChannel.isEmpty && finishedCount.get() == 0) {
            delay(500)
            if (parseChannel.isEmpty && finishedCount.get() == 0) break
        }

        // Check limits and get next item
        if (finishedCount.get() < _currentConcurrency.value) {
            val result = parseChannel.tryReceive()
            if (result.isSuccess) {
                val trackId = result.getOrThrow()
                // Counted before launching so the idle check cannot see zero while this parse
                // starts.
                finishedCount.incrementAndGet()
                // Parses run in scope, so cancelling it ends both the loop and running parses.
                scope.launch { parseTrack(trackId, isSmartMode, finishedCount) }
            } else {
                // Channel momentarily empty, wait a bit
                delay(100)
            }
        } else {
            // Concurrency limit reached, wait a bit
            delay(200)
        }
    }
}
