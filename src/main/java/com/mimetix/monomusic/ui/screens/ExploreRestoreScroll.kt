/*
 * Scrolls the explore list to its saved position and sets the flag it shares with
 * saveExploreScroll. Saves wait until this flag is set.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.mimetix.monomusic.data.ScrollPosition

internal suspend fun restoreExplorePosition(
    hasRestoredExplorePosition: MutableState<Boolean>,
    exploreListState: LazyListState,
    savedExploreScroll: State<ScrollPosition>
) {
    // Once the flag is true this does nothing, so later calls never pull the list back.
    if (!hasRestoredExplorePosition.value) {
        // A saved (0, 0) needs no scroll and leaves the flag false; saveExploreScroll then sets it
        // on its first save.
        if (savedExploreScroll.value.index > 0 ||
            savedExploreScroll.value.offset > 0
        ) {
            exploreListState.scrollToItem(
                savedExploreScroll.value.index,
                savedExploreScroll.value.offset
            )
            hasRestoredExplorePosition.value = true
        }
    }
}
