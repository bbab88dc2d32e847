package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollToTargetPlusTwo(target: Int, gridState: LazyGridState) {
    // Example: target 5 scrolls to item 7.
    gridState.scrollToItem(target + 2)
}
