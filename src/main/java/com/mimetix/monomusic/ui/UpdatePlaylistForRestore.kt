package com.mimetix.monomusic.ui

import com.mimetix.monomusic.data.Song

internal fun updatePlaylistForRestore(
    model: MusicViewModel,
    epoch: Long,
    availableSongs: List<Song>,
) {
    if (model.restoreEpoch.get() != epoch) {
        return
    }

    // A missing or non-numeric media id counts as no current song.
    val currentId = model.musicController.currentMediaId.value?.toLongOrNull()
    if (currentId != null) {
        if (availableSongs.any { it.id == currentId }) {
            model.musicController.updatePlaylistSilent(availableSongs)
        } else {
            // Keep the currently playing song at the head if it is not among the available songs
            val currentSong = model.musicController.currentPlaylist.value.find { it.id == currentId }
            val playlist = if (currentSong != null) listOf(currentSong) + availableSongs else availableSongs
            model.musicController.updatePlaylistSilent(playlist)
        }
    } else {
        model.musicController.updatePlaylistSilent(availableSongs)
    }
}
