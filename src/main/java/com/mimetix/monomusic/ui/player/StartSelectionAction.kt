package com.mimetix.monomusic.ui.player

import androidx.compose.runtime.MutableState

internal class StartSelectionAction(
    private val index: Int,
    private val isSelectionModeDelegate: MutableState<Boolean>,
    private val selectedIndicesDelegate: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        // Only enters selection mode when not already in it; otherwise the current selection is
        // left untouched.
        if (!isSelectionModeDelegate.value) {
            isSelectionModeDelegate.value = true
            selectedIndicesDelegate.value = setOf(index)
        }
    }
}
