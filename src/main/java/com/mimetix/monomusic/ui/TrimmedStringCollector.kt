/*
 * Passes each string downstream with its leading and trailing whitespace removed.
 */
package com.mimetix.monomusic.ui

import kotlinx.coroutines.flow.FlowCollector

internal class TrimmedStringCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // A string of only whitespace arrives as empty.
        downstream.emit(value.trim())
    }
}
