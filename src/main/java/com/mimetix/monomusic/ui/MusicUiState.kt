package com.mimetix.monomusic.ui

/**
 * UI state of the library controls. playbackMode is "ALL", "REPEAT_ONE", "REPEAT_ALL" or
 * "SHUFFLE".
 */
data class MusicUiState(
    val playbackMode: String = "ALL"
)
