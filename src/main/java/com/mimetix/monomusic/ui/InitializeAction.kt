package com.mimetix.monomusic.ui

/**
 * Action that marks the model as initialized, clears the loading state
 * and restores the last playback state.
 */
internal class InitializeAction(
    private val model: MusicViewModel
) {
    suspend fun run() {
        model._isInitialized.value = true
        model._isLoading.value = false

        // The flags are set before restoring, so they stay set even if the restore suspends or
        // throws.
        model.restoreLastPlaybackStateInternal()
    }
}
