/*
 * Renders one song row of an ExploreScreen list inside an enter animation that starts once the
 * shared visible flag is true. The lazy list calls it once per item with an index into items. The
 * row reads the currentSong and isPlaying states, so it recomposes when playback changes. Play and
 * recommend taps are sent to the MusicViewModel.
 */
package com.mimetix.monomusic.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.components.SongItem

/**
 * Item content of an indexed song list in ExploreScreen: the song row slides and
 * fades in, each item starting 50 ms after the previous one.
 */
internal class ExploreScreenAnimatedSongItem(
    private val items: List<Song>,
    private val visible: MutableState<Boolean>,
    private val sharedTransitionScope: SharedTransitionScope,
    private val contentColor: Color,
    private val subContentColor: Color,
    private val viewModel: MusicViewModel,
    private val context: Context,
    private val recommendedSongs: State<List<Song>>,
    private val currentSong: State<Song?>,
    private val isPlaying: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or this throws IndexOutOfBoundsException.
        val song = items[index]
        // Rows stagger by index: the delay is index * 50 + 500 ms, so index 4 starts at 700 ms and
        // ends at 1200 ms. Slide and fade share the same timing, so they run together. The row
        // starts half its own height below its final spot.
        AnimatedVisibility(
            visible = visible.value,
            enter = slideInVertically(
                initialOffsetY = { it / 2 },
                animationSpec = tween(500, delayMillis = index * 50 + 500)
            ) + fadeIn(tween(500, delayMillis = index * 50 + 500))
        ) {
            // The row is marked playing only when it is the current song and playback is on. A
            // null current song clears both flags. onRecommendClick reads recommendedSongs when
            // tapped, not when composed.
            SongItem(
                song = song,
                isCurrentSong = currentSong.value?.id == song.id,
                isPlaying = isPlaying.value && currentSong.value?.id == song.id,
                modifier = Modifier,
                contentColor = contentColor,
                subContentColor = subContentColor,
                onClick = {},
                onPlayClick = {
                    viewModel.playLikedSongs(listOf(song), context, song)
                },
                onRecommendClick = {
                    viewModel.playLikedSongs(recommendedSongs.value, song)
                }
            )
        }
    }
}
