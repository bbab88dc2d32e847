/*
 * Jumps the grid straight to the given item index, without animation.
 */
package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollToCurrentSong(gridState: LazyGridState, currentSongGridIndex: Int) {
    gridState.scrollToItem(currentSongGridIndex)
}
