package com.mimetix.monomusic.ui

/**
 * Action that clears the loading state.
 */
internal class ClearLoadingAction(
    private val model: MusicViewModel
) {
    suspend fun run() {
        // Only the loading flag changes; the initialized flag is left as it is.
        model._isLoading.value = false
    }
}
