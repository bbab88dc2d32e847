/*
 * Renders one entry of the ExploreScreen recently added list as a RecentlyAddedCard. Both view
 * models and the dark-theme flag are passed through unchanged.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel

/**
 * Item content of the recently added list in ExploreScreen: shows the song at
 * the given index as a RecentlyAddedCard.
 */
internal class ExploreScreenRecentlyAddedItem(
    private val items: List<Song>,
    private val viewModel: MusicViewModel,
    private val playerViewModel: PlayerViewModel,
    private val isDark: Boolean,
    private val currentSong: State<Song?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        // Reading currentSong here recomposes the card when the current song changes. A null
        // current song leaves every card unmarked.
        val isCurrentSong = currentSong.value?.id == song.id
        RecentlyAddedCard(
            song = song,
            viewModel = viewModel,
            playerViewModel = playerViewModel,
            isCurrentSong = isCurrentSong,
            isDark = isDark,
        )
    }
}
