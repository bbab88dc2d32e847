/*
 * Holds a song and its list; invoking it passes both to musicViewModel.playSong.
 */
package com.mimetix.monomusic.ui

import com.mimetix.monomusic.data.Song

internal class PlaySongInContextAction(
    private val musicViewModel: MusicViewModel,
    private val song: Song,
    private val finalSongs: List<Song>
) {
    operator fun invoke() {
        musicViewModel.playSong(song, finalSongs)
    }
}
