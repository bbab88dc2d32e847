/*
 * Wraps a string flow so every collector receives each value trimmed, using a new
 * TrimmedStringCollector per collect call.
 */
package com.mimetix.monomusic.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TrimmedStringFlow(private val source: Flow<String>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(TrimmedStringCollector(collector))
    }
}
