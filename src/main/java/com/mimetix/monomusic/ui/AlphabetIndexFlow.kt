/*
 * Maps each song list from the source flow to an alphabet index, emitting one map per list.
 */
package com.mimetix.monomusic.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AlphabetIndexFlow(
    private val source: Flow<List<com.mimetix.monomusic.data.Song>>
) : Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        // Each collect call collects the source again, with a new collector.
        source.collect(AlphabetIndexCollector(collector))
    }
}
