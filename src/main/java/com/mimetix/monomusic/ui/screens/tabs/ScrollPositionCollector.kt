/*
 * Collects index and offset pairs from a flow and hands each one to the view model to store as the
 * library grid's scroll position.
 */
package com.mimetix.monomusic.ui.screens.tabs

import com.mimetix.monomusic.ui.LibraryViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionCollector(
    private val libraryViewModel: LibraryViewModel
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        libraryViewModel.saveLibraryGridScrollPosition(value.first, value.second)
    }
}
