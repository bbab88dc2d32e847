/*
 * Waits 600 milliseconds, then sets the flag that shows the alphabet indexer.
 */
package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showAlphabetIndexerAfterDelay(
    isAlphabetVisible: MutableState<Boolean>
) {
    // If the calling coroutine is cancelled during this wait, the flag is never set.
    delay(600)
    isAlphabetVisible.value = true
}
