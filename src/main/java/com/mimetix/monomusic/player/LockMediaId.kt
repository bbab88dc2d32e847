package com.mimetix.monomusic.player

import kotlinx.coroutines.delay

internal suspend fun MusicController.lockMediaIdAfterTimeout(timeoutMs: Long, targetId: String) {
    delay(timeoutMs)
    // Acts only if no newer pending id replaced targetId during the wait.
    if (pendingMediaId == targetId) {
        clearPendingLock()
        val newId = controller?.currentMediaItem?.mediaId
        if (!newId.isNullOrBlank()) _currentMediaId.value = newId
    }
}
