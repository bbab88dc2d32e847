package com.mimetix.monomusic.ui

import com.mimetix.monomusic.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector for availableSongsFlow that synchronizes the current playlist.
 */
internal class PlaylistCollector(
    private val model: MusicViewModel
) : FlowCollector<List<Song>> {

    override suspend fun emit(availableSongs: List<Song>) {
        // Always mark as initialized
        model._isInitialized.value = true
        if (model._isLoading.value) {
            model._isLoading.value = false
        }

        // The diff is computed on Dispatchers.Default; the controller calls below run back on the
        // caller's context.
        val result = withContext(Dispatchers.Default) {
            val current = model.musicController.currentPlaylist.value
            // An empty playlist has nothing to remove or refresh, so the controller is not
            // touched.
            if (current.isEmpty()) return@withContext null

            val availableIds = availableSongs.map { it.id }.toSet()
            val toRemove = current.filter { it.id !in availableIds }.map { it.id.toString() }
            val candidates = current.filter { it.id in availableIds }
            val songMap = availableSongs.associateBy { it.id }
            var hasUpdates = false
            val updated = candidates.map { song ->
                val fresh = songMap[song.id]
                // A change in any kept song returns the whole kept list, e.g. 3 kept with 1
                // changed gives all 3.
                if (fresh != null && fresh != song) {
                    hasUpdates = true
                    fresh
                } else {
                    song
                }
            }
            // null means the controller's playlist stays as it is.
            val newList = if (hasUpdates) updated else null
            MusicViewModel.SyncResult(toRemove, newList)
        }

        result?.let { sync ->
            if (sync.toRemoveIds.isNotEmpty()) {
                model.musicController.removeMediaItemsByIds(sync.toRemoveIds)
            }
            sync.updatedList?.let { updated ->
                model.musicController.setPlaylist(updated)
            }
        }
    }
}
