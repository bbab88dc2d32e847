package com.mimetix.monomusic.ui

import com.mimetix.monomusic.utils.SettingsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun restoreLastSong(
    model: MusicViewModel,
    epoch: Long,
    lastId: Long,
    lastPos: Long,
) {
    val urls = model.getEnabledSourceUrls()
    val availableSongs = model.repository.getAvailableSongsOnce(urls, SettingsManager.sortOption)
    // Falls back to the first available song when the last one is gone.
    val firstSong = availableSongs.find { it.id == lastId } ?: availableSongs.firstOrNull()
    if (firstSong == null) {
        // Checked again on Main by the callee, since the epoch can change while switching threads.
        if (model.restoreEpoch.get() == epoch) {
            withContext(Dispatchers.Main) {
                notifyRestoreComplete(model, epoch)
            }
        }
        return
    }
    // The saved position belongs only to the last song, so a fallback song starts at 0.
    val effectivePos = if (firstSong.id == lastId) lastPos else 0L
    if (model.restoreEpoch.get() == epoch) {
        withContext(Dispatchers.Main) {
            playFirstRestoredSong(model, epoch, firstSong, effectivePos)
        }
    }
    delay(1500)
    // With one song, the single-song playlist is already complete.
    if (availableSongs.size > 1 && model.restoreEpoch.get() == epoch) {
        withContext(Dispatchers.Main) {
            updatePlaylistForRestore(model, epoch, availableSongs)
        }
    }
}
