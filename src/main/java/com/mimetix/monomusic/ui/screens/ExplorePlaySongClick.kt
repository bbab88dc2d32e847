/*
 * Builds the play callback SongItem receives; it passes the recommended list as it stands at click
 * time.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.runtime.State

import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.MusicViewModel

fun ExplorePlaySongClick(
    viewModel: MusicViewModel,
    song: Song,
    recommendedSongsState: State<List<Song>>
): () -> Unit = { viewModel.playSong(song, recommendedSongsState.value) }
