package com.mimetix.monomusic.ui

import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.utils.SettingsManager

internal fun playFirstRestoredSong(
    model: MusicViewModel,
    epoch: Long,
    firstSong: Song,
    startPosition: Long,
) {
    if (model.restoreEpoch.get() != epoch) {
        return
    }
    // The playlist starts with only this song; updatePlaylistForRestore fills in the rest later.
    if (SettingsManager.autoPlayEnabled.value) {
        model.musicController.setPlaylistAndPlay(listOf(firstSong), 0, startPosition)
    } else {
        model.musicController.preparePlaylistWithoutPlaying(listOf(firstSong), 0, startPosition)
    }
    // Sent whether or not autoplay is on.
    model._navigationEvent.trySend(MusicViewModel.NavigationEvent.RestoreComplete)
}
