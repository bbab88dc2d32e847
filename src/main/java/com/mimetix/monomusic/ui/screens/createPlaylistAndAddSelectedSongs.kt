/*
 * Creates a playlist from the name state and waits for its id. It then adds the pending song ids
 * to that playlist, closes the dialog and leaves selection mode.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mimetix.monomusic.ui.LibraryViewModel

internal suspend fun createPlaylistAndAddSelectedSongs(
    libraryViewModel: LibraryViewModel,
    selectedSongs: SnapshotStateList<Long>,
    playlistNameState: MutableState<String>,
    songsToProcessForPlaylistState: MutableState<List<Long>?>,
    showCreatePlaylistAndAddBatchState: MutableState<Boolean>,
    isSelectionModeState: MutableState<Boolean>
) {
    // await suspends until the new id exists, so the songs are added only to a created playlist.
    val newPlaylistId: Long = libraryViewModel.createPlaylist(playlistNameState.value).await()
    // !! throws if no pending list was set, after the playlist has already been made.
    val currentSelected: List<Long> = songsToProcessForPlaylistState.value!!
    libraryViewModel.addSongsToPlaylist(currentSelected, newPlaylistId)
    showCreatePlaylistAndAddBatchState.value = false
    songsToProcessForPlaylistState.value = null
    isSelectionModeState.value = false
    selectedSongs.clear()
}
