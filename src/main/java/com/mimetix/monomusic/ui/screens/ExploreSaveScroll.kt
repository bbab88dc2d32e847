/*
 * Stores the list's first visible index and offset in the view model. It saves only once
 * restoreExplorePosition has set the shared flag, or when the saved position is (0, 0), so an
 * early save cannot overwrite a position still waiting to be restored.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.mimetix.monomusic.data.ScrollPosition
import com.mimetix.monomusic.ui.ExploreViewModel

internal suspend fun saveExploreScroll(
    hasRestoredExplorePosition: MutableState<Boolean>,
    exploreViewModel: ExploreViewModel,
    exploreListState: LazyListState,
    savedExploreScroll: State<ScrollPosition>
) {
    // Save only once the position was restored, or when there is nothing to restore
    if (hasRestoredExplorePosition.value || savedExploreScroll.value.index == 0 && savedExploreScroll.value.offset == 0) {
        exploreViewModel.saveExploreScrollPosition(
            exploreListState.firstVisibleItemIndex,
            exploreListState.firstVisibleItemScrollOffset
        )

        // 用户恢复完成时设置标志，下次不再恢复
        if (!hasRestoredExplorePosition.value) {
            // With a (0, 0) saved position, restore never sets the flag, so it is set here.
            hasRestoredExplorePosition.value = true
        }
    }
}
