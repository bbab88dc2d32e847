package com.mimetix.monomusic.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class AlphabetIndexCollector(
    private val downstream: FlowCollector<Map<String, Int>>
) : FlowCollector<List<com.mimetix.monomusic.data.Song>> {
    override suspend fun emit(value: List<com.mimetix.monomusic.data.Song>) {
        // The index is built off the main thread before it is passed on.
        val result = withContext(Dispatchers.Default) {
            buildAlphabetIndex(value)
        }
        // Emitting stays outside withContext, because emitting from another context would break
        // flow context preservation.
        downstream.emit(result)
    }
}
