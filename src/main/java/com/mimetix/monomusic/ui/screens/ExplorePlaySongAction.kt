/*
 * Returns a callback that calls playSong with song and the recommended list, read from the state
 * when invoked rather than when built.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.runtime.State

import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.MusicViewModel

fun ExplorePlaySongAction(
    viewModel: MusicViewModel,
    song: Song,
    recommendedSongsState: State<List<Song>>
): () -> Unit = { viewModel.playSong(song, recommendedSongsState.value) }
