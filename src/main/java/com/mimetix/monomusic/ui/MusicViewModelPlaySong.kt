package com.mimetix.monomusic.ui

import com.mimetix.monomusic.data.Song

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import com.mimetix.monomusic.utils.SettingsManager

/**
 * 播放列表中的指定歌曲
 */
internal suspend fun MusicViewModel.playSongInQueue(customQueue: List<Song>?, song: Song, shouldNavigate: Boolean) {
    // Blacklisted songs are filtered only from a custom queue, not from the repository list.
    val playlist = customQueue?.filter { !it.isBlacklisted }
        ?: withContext(Dispatchers.IO) {
            repository.getAvailableSongsOnce(getEnabledSourceUrls(), SettingsManager.sortOption)
        }
    // With an empty list, the song plays alone unless navigating, where nothing happens.
    if (playlist.isEmpty()) {
        if (!shouldNavigate) musicController.setPlaylistAndPlay(listOf(song), 0)
        return
    }
    val index = playlist.indexOfFirst { it.id == song.id }
    if (index != -1) {
        if (shouldNavigate) {
            // Navigating doesn't start playback here; after 800 ms the queue is swapped in
            // silently.
            delay(800)
            musicController.updatePlaylistSilent(playlist)
        } else {
            musicController.setPlaylistAndPlay(playlist, index)
        }
    } else {
        // A song missing from the list goes first so index 0 plays it.
        val newPlaylist = listOf(song) + playlist
        if (shouldNavigate) {
            delay(800)
            musicController.updatePlaylistSilent(newPlaylist)
        } else {
            musicController.setPlaylistAndPlay(newPlaylist, 0)
        }
    }
}
