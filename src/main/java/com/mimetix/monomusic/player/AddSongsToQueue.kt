package com.mimetix.monomusic.player

import com.mimetix.monomusic.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Songs already in the queue are moved to the end instead of duplicated; media items are built off
 * the calling thread.
 */
internal suspend fun MusicController.addSongsToQueueJob(songs: List<Song>) {
    val items = withContext(Dispatchers.Default) { buildMediaItems(songs) }
    val ids = songs.map { it.id.toString() }.toSet()
    useController { ctrl ->
        // Collect indices of duplicates to remove, from highest to lowest
        val count = ctrl.mediaItemCount
        val indicesToRemove = (0 until count).filter { ctrl.getMediaItemAt(it).mediaId in ids }.sortedDescending()
        // Descending order keeps the remaining lower indices valid after each removal.
        for (i in indicesToRemove) ctrl.removeMediaItem(i)
        ctrl.addMediaItems(items)
        // Keep _currentPlaylist in sync: remove duplicates then append
        val updated = _currentPlaylist.value.toMutableList()
        val songIds = songs.map { it.id }.toSet()
        // Matches by song id, mirroring the mediaId strings removed from the controller.
        updated.removeAll { it.id in songIds }
        updated.addAll(songs)
        _currentPlaylist.value = updated
    }
}
