package com.mimetix.monomusic.player

import com.mimetix.monomusic.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Songs already queued are moved to just after the current item rather than duplicated.
 */
internal suspend fun MusicController.playSongsNextJob(songs: List<Song>) {
    val items = withContext(Dispatchers.Default) { buildMediaItems(songs) }
    val ids = songs.map { it.id.toString() }.toSet()
    useController { ctrl ->
        val currentIndex = ctrl.currentMediaItemIndex
        // Find correct insertion index: right after current item
        var targetIndex = if (currentIndex >= 0) currentIndex + 1 else ctrl.mediaItemCount
        // Collect indices of duplicates to remove
        val count = ctrl.mediaItemCount
        val indicesToRemove = (0 until count)
            .filter { ctrl.getMediaItemAt(it).mediaId in ids }
            .sortedDescending()
        // Adjust insertion index for removals before target
        for (idx in indicesToRemove) {
            // Each removal before the target shifts it left by one, e.g. current 3, duplicates at
            // 1 and 6: target 4 becomes 3.
            if (idx < targetIndex) targetIndex--
        }
        for (i in indicesToRemove) ctrl.removeMediaItem(i)
        ctrl.addMediaItems(targetIndex.coerceIn(0, ctrl.mediaItemCount), items)
        // Keep _currentPlaylist in sync
        val updated = _currentPlaylist.value.toMutableList()
        val songIds = songs.map { it.id }.toSet()
        // Adjust insert position for _currentPlaylist
        var playlistInsertIndex = if (currentIndex >= 0) currentIndex + 1 else updated.size
        val removeIndices = updated.withIndex().filter { it.value.id in songIds }.map { it.index }.sortedDescending()
        for (idx in removeIndices) { if (idx < playlistInsertIndex) playlistInsertIndex-- }
        updated.removeAll { it.id in songIds }
        // The clamp keeps the insert position within bounds after removals.
        updated.addAll(playlistInsertIndex.coerceIn(0, updated.size), songs)
        _currentPlaylist.value = updated
    }
}
