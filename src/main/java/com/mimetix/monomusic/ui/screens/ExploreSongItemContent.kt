/*
 * Renders one explore song row through SongItem. It derives the current-song and playing flags
 * from the shared player states and wires the queue and play callbacks; tapping the row itself
 * does nothing.
 */
package com.mimetix.monomusic.ui.screens

import android.content.Context

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.components.SongItem

@Composable
fun AnimatedVisibilityScope.ExploreSongItemContent(
    sharedTransitionScope: SharedTransitionScope,
    song: Song,
    contentColor: Color,
    subContentColor: Color,
    viewModel: MusicViewModel,
    context: Context,
    recommendedSongsState: State<List<Song>>,
    currentSongState: State<Song?>,
    isPlayingState: State<Boolean>
) {
    val isCurrentSong = currentSongState.value?.id == song.id
    // True only when playback is running and this row's song is the current one; a null current
    // song gives false.
    val isPlaying = isPlayingState.value && currentSongState.value?.id == song.id
    SongItem(
        song = song,
        isCurrentSong = isCurrentSong,
        isPlaying = isPlaying,
        modifier = Modifier,
        contentColor = contentColor,
        subContentColor = subContentColor,
        onClick = ExploreNoOpClick,
        onAddToQueueClick = remember(viewModel, song, context) {
            // Remembered per viewModel, song and context, so recomposition reuses this lambda.
            ExploreSongNextClick(viewModel, song, context)
        },
        onPlaySongClick = remember(viewModel, song, recommendedSongsState) {
            // Keyed on the State object, not its value, so the lambda is kept and still reads the
            // latest list on click.
            ExplorePlaySongClick(viewModel, song, recommendedSongsState)
        }
    )
}
