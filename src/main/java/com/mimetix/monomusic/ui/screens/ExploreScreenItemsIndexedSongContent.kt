/*
 * Draws one song row of an indexed ExploreScreen list, with no animation. The highlight and
 * playing flags come from the shared currentSong and isPlaying states. Taps go to the
 * MusicViewModel.
 */
package com.mimetix.monomusic.ui.screens

import android.content.Context
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.components.SongItem

/**
 * Item content of an indexed song list in ExploreScreen: shows the song at the
 * given index as a SongItem row.
 */
internal class ExploreScreenItemsIndexedSongContent(
    private val items: List<*>,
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
        // items is a star-projected list, so this cast throws ClassCastException for any element
        // that is not a Song. An out-of-range index also throws.
        val song = items[index] as Song
        val isCurrentSong = currentSong.value?.id == song.id
        // isPlaying needs playback on and a matching id, so other rows stay idle while a song
        // plays. onPlayClick passes a one-element list starting at this song. onRecommendClick
        // reads recommendedSongs when tapped.
        SongItem(
            song = song,
            isCurrentSong = isCurrentSong,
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
