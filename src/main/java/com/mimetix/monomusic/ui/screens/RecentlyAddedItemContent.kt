/*
 * Draws one recently added song in a lazy list. It fetches the song at the index and reads the
 * shared current-song state. It passes the song, both view models, the dark-theme flag and a
 * highlight flag to RecentlyAddedCard.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel

internal class RecentlyAddedItemContent(
    private val items: List<Song>,
    private val viewModel: MusicViewModel,
    private val playerViewModel: PlayerViewModel,
    private val isDark: Boolean,
    private val currentSongState: State<Song?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val song: Song = items.get(index)
        // Reading .value inside this composable subscribes the item, so it recomposes when the
        // current song changes; a null song highlights nothing.
        val currentSong: Song? = currentSongState.value
        // The card is highlighted when it shows the song that is currently playing
        RecentlyAddedCard(
            song,
            viewModel,
            playerViewModel,
            currentSong != null && currentSong.id == song.id,
            isDark
        )
    }
}
