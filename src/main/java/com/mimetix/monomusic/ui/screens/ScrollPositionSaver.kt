/*
 * Passes each emitted pair, destructured as index then offset, to saveLibraryScrollPosition, so
 * every emission gets saved.
 */
package com.mimetix.monomusic.ui.screens

import com.mimetix.monomusic.ui.LibraryViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionSaver(
    private val libraryViewModel: LibraryViewModel
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (firstIndex, firstOffset) = value
        libraryViewModel.saveLibraryScrollPosition(firstIndex, firstOffset)
    }
}
