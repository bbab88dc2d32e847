package com.mimetix.monomusic.ui.player

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LyricLineClickAction(
    private val isSelected: Boolean,
    private val index: Int,
    private val context: Context,
    private val scope: CoroutineScope,
    private val isSelectionModeDelegate: MutableState<Boolean>,
    private val selectedIndicesDelegate: MutableState<Set<Int>>,
    private val showSeekPreviewDelegate: MutableState<Boolean>,
    private val seekPreviewIndexDelegate: MutableState<Int?>,
    private val listState: LazyListState,
    private val isAutoScrollingDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (isSelectionModeDelegate.value) {
            // A fresh set is built and assigned, so the state receives a new value rather than a
            // mutated one.
            val current = selectedIndicesDelegate.value.toMutableSet()
            if (isSelected) {
                current.remove(index)
            } else if (current.size < 5) {
                current.add(index)
            } else {
                Toast.makeText(context, "最多只能选择 5 行歌词", Toast.LENGTH_SHORT).show()
                return
            }

            selectedIndicesDelegate.value = current
            // Deselecting the last line also leaves selection mode.
            if (current.isEmpty()) {
                isSelectionModeDelegate.value = false
            }
            return
        }

        // Tapping the line already previewed closes the preview instead of reopening it.
        if (showSeekPreviewDelegate.value && seekPreviewIndexDelegate.value == index) {
            showSeekPreviewDelegate.value = false
            seekPreviewIndexDelegate.value = null
            return
        }

        seekPreviewIndexDelegate.value = index
        showSeekPreviewDelegate.value = true
        scope.launch {
            isAutoScrollingDelegate.value = true
            try {
                listState.centerLyricItem(index)
            } finally {
                isAutoScrollingDelegate.value = false
            }
        }
    }
}
