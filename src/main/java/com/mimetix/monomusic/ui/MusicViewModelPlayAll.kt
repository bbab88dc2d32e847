package com.mimetix.monomusic.ui

import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.utils.SettingsManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 播放全部歌曲（支持随机）
 */
internal suspend fun MusicViewModel.playAllSongs(songs: List<Song>?, shuffle: Boolean) {
    // Null means every available song from enabled sources, loaded off the main thread in the
    // saved sort order.
    val targetSongs = songs ?: withContext(Dispatchers.IO) {
        repository.getAvailableSongsOnce(getEnabledSourceUrls(), SettingsManager.sortOption)
    }
    // An empty list changes nothing, including shuffle mode.
    if (targetSongs.isNotEmpty()) {
        if (shuffle) {
            musicController.setShuffleMode(true)
            // Index -1 with shuffle on leaves the starting song to the controller.
            musicController.setPlaylistAndPlay(targetSongs, -1)
        } else {
            musicController.setShuffleMode(false)
            musicController.setPlaylistAndPlay(targetSongs, 0)
        }
    }
}
