/*
 * Animates the list so the current item settles 230 dp below the viewport's top edge. An index of
 * -1 means there is no current item, and the function returns without scrolling.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

suspend fun queueScrollToCurrent(
    currentIndex: Int,
    density: Density,
    listState: LazyListState,
) {
    if (currentIndex == -1) return
    val offsetPx = with(density) { 230.dp.toPx().toInt() }
    listState.animateScrollToItem(
        index = currentIndex,
        scrollOffset = -offsetPx,
    )
}
