/*
 * Renders one song row of a lazy grid from a fixed song list, derives its highlight and playing
 * flags from the current song, and wires play actions to the view model.
 */
package com.mimetix.monomusic.ui.screens.tabs

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.components.SongItem

class SecondGridSongItem(
    private val items: List<Song>,
    private val sharedTransitionScope: SharedTransitionScope,
    private val currentSong: Song?,
    private val isPlaying: Boolean,
    private val contentColor: Color,
    private val subContentColor: Color,
    private val viewModel: MusicViewModel,
    private val context: Context,
    private val playlistSongs: State<List<Song>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The index must be valid for items.
        val song = items[i]
        // A null currentSong makes the left side null, so no song with a non-null id counts as
        // current.
        val isCurrent = currentSong?.id == song.id
        // Needs both the playing flag and an id match, so a paused current song gives isCurrent
        // true but isPlayingCurrent false.
        val isPlayingCurrent = isPlaying && currentSong?.id == song.id

        // playlistSongs.value is read when onPlay runs, so playSong gets the list as it is at the
        // tap, not at composition; play-next also shows a short toast.
        SongItem(
            song = song,
            isCurrent = isCurrent,
            isPlaying = isPlayingCurrent,
            modifier = Modifier,
            contentColor = contentColor,
            subContentColor = subContentColor,
            onClick = {},
            onPlayNext = {
                viewModel.playSongNext(song)
                Toast.makeText(context, "已设为下次播放", Toast.LENGTH_SHORT).show()
            },
            onPlay = { viewModel.playSong(song, playlistSongs.value) }
        )
    }
}
