package com.mimetix.monomusic.player

import com.mimetix.monomusic.data.Song

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Expects the current song alone at index 0 of the controller's queue. currentIndexInNewList must
 * lie within songs.
 */
internal suspend fun MusicController.updatePlaylistSilent(songs: List<Song>, currentIndexInNewList: Int) {
    val before = songs.subList(0, currentIndexInNewList)
    val after = songs.subList(currentIndexInNewList + 1, songs.size)

    val beforeItems = withContext(Dispatchers.Default) { buildMediaItems(before) }
    val afterItems = withContext(Dispatchers.Default) { buildMediaItems(after) }

    useController { controller ->
        // Insert BEFORE items (indices 0 to T-1)
        if (beforeItems.isNotEmpty()) {
            controller.addMediaItems(0, beforeItems)
        }
        
        // Insert AFTER items right behind the current item
        if (afterItems.isNotEmpty()) {
            // After the first insert the current item sits at beforeItems.size. With 3 items
            // before it, it is at 3 and the rest start at 4.
            controller.addMediaItems(beforeItems.size + 1, afterItems)
        }
        _currentPlaylist.value = songs
    }
}
