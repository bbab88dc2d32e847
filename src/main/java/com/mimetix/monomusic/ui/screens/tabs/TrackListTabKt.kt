package com.mimetix.monomusic.ui.screens.tabs

import android.content.Context
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey
import com.mimetix.monomusic.data.Folder
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.SongFilter
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel

/**
 * One tab per filter, in list order. Selection is decided by equality with selectedFilter.
 */
@Composable
private fun FilterChips(
    filters: List<Pair<SongFilter, String>>,
    libraryViewModel: LibraryViewModel,
    baseColor: Color,
    selectedFilter: State<SongFilter>,
) {
    filters.forEach { (filter, label) ->
        val isSelected = selectedFilter.value == filter
        Tab(
            selected = isSelected,
            onClick = {
                libraryViewModel.setFilter(filter)
                // Leave any drill-down that doesn't belong to the newly chosen filter
                if (filter != SongFilter.FOLDER) {
                    // Clearing here matters on return. GridContent shows the folder list only when
                    // the selected folder is null, so a stale selection would open that folder's
                    // songs directly instead.
                    libraryViewModel.navigateToFolder(null)
                }
                if (filter != SongFilter.ARTIST) {
                    libraryViewModel.navigateToArtist(null)
                }
                if (filter != SongFilter.ALBUM) {
                    libraryViewModel.navigateToAlbum(null)
                }
            },
            modifier = Modifier
                .padding(horizontal = 4.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else baseColor.copy(alpha = 0.04f))
                .border(0.5.dp, if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.3f) else Color.Transparent, RoundedCornerShape(16.dp)),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only CLOUD, FAVORITE, ARTIST and ALBUM carry an icon; other filters show the
                // label alone.
                val icon: ImageVector? = when (filter) {
                    SongFilter.CLOUD -> Icons.Default.Cloud
                    SongFilter.FAVORITE -> Icons.Default.Favorite
                    SongFilter.ARTIST -> Icons.Default.Person
                    SongFilter.ALBUM -> Icons.Default.Album
                    else -> null
                }
                if (icon != null) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (isSelected) MaterialTheme.colorScheme.primary else baseColor.copy(alpha = 0.4f)
                    )
                    // Added only with an icon, so text-only chips get no leading gap.
                    Spacer(modifier = Modifier.width(6.dp))
                }
                Text(
                    text = label,
                    color = if (isSelected) MaterialTheme.colorScheme.primary else baseColor.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Black else FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Emits the library grid for the current filter. Header rows use fixed string keys and span the
 * whole line, so they sit above the cells whatever the column count.
 */
private fun LazyGridScope.GridContent(
    isFetchingMetadata: Boolean,
    songs: LazyPagingItems<Song>,
    artists: LazyPagingItems<Song>,
    albums: LazyPagingItems<Song>,
    musicViewModel: MusicViewModel,
    baseColor: Color,
    progressColor: Color,
    trackColor: Color,
    selectedFilter: State<SongFilter>,
    selectedFolderState: State<String?>,
    folders: State<List<Folder>>,
    accentColor: Color,
    libraryViewModel: LibraryViewModel,
    selectedArtistState: State<String?>,
    selectedAlbumState: State<String?>,
    isLoadMore: State<Boolean>,
    isLoadMoreArtist: State<Boolean>,
    isUserFocused: Boolean,
    triggerAutoHideControls: State<Long>,
    currentSong: Song?,
    isPlaying: Boolean,
    sharedTransitionScope: SharedTransitionScope,
    songsList: List<Song>,
    onSongSelected: (Song) -> Unit,
    onLongPress: (Song) -> Unit,
    context: Context,
    isSelectionMode: Boolean,
    onTagClick: (Song) -> Unit,
    playerViewModel: PlayerViewModel,
) {
    // The full-width sync row exists only while isFetchingMetadata is false.
    if (!isFetchingMetadata) {
        item(key = "sync_progress", span = { GridItemSpan(maxLineSpan) }) {
            SyncProgressSection(musicViewModel, baseColor, progressColor, trackColor)
        }
    }

    val filter = selectedFilter.value
    // Branches are checked top to bottom. FOLDER, ARTIST and ALBUM show their top-level list only
    // while nothing is selected. Once a folder, artist or album is chosen, and for every other
    // filter, control falls through to the song list in the else branch.
    when {
        filter == SongFilter.FOLDER && selectedFolderState.value == null -> {
            val folderList = folders.value
            // Lazy grid keys must be unique, so two folders with the same path would make the grid
            // throw. The list is read once into folderList so that count and key lambdas see the
            // same snapshot.
            items(count = folderList.size, key = { folderList[it].path }) { index ->
                FolderGridItem(
                    folders = folderList,
                    index = index,
                    accentColor = accentColor,
                    trackColor = trackColor,
                    baseColor = baseColor,
                    libraryViewModel = libraryViewModel
                )
            }
        }

        filter == SongFilter.ARTIST && selectedArtistState.value == null -> {
            // One cell per artist name, so every entry in artists must have a distinct artist.
            // Unloaded placeholders get a key from itemKey rather than from this lambda.
            items(count = artists.itemCount, key = artists.itemKey { it.artist }) { index ->
                ArtistGridItem(artists, index, accentColor, libraryViewModel)
            }
        }

        filter == SongFilter.ALBUM && selectedAlbumState.value == null -> {
            // The key joins album and artist, e.g. "Blue" by "Ann" gives "Blue-Ann". Albums
            // sharing a title but not an artist then stay distinct.
            items(count = albums.itemCount, key = albums.itemKey { "${it.album}-${it.artist}" }) { index ->
                AlbumGridItem(albums, index, accentColor, libraryViewModel)
            }
        }

        else -> {
            item(key = "stats_or_back", span = { GridItemSpan(maxLineSpan) }) {
                StatsOrBackItem(
                    songs = songs,
                    accentColor = accentColor,
                    trackColor = trackColor,
                    baseColor = baseColor,
                    progressColor = progressColor,
                    filter = selectedFilter,
                    selectedFolder = selectedFolderState,
                    selectedArtist = selectedArtistState,
                    selectedAlbum = selectedAlbumState,
                    libraryViewModel = libraryViewModel,
                    isLoadMore = isLoadMore,
                    isLoadMoreArtist = isLoadMoreArtist,
                )
            }

            // itemCount counts placeholders as well as loaded songs. The controls therefore appear
            // as soon as the paged list is non-empty, even before any row has loaded.
            if (songs.itemCount > 0) {
                item(key = "controls", span = { GridItemSpan(maxLineSpan) }) {
                    ControlsItem(
                        musicViewModel = musicViewModel,
                        accentColor = accentColor,
                        baseColor = baseColor,
                        songs = songs,
                        isUserFocused = isUserFocused,
                        triggerAutoHideControls = triggerAutoHideControls,
                        libraryViewModel = libraryViewModel,
                    )
                }
            }

            items(count = songs.itemCount, key = songs.itemKey { it.id }) { index ->
                SongGridItem(
                    songs = songs,
                    index = index,
                    currentSong = currentSong,
                    isPlaying = isPlaying,
                    sharedTransitionScope = sharedTransitionScope,
                    songsList = songsList,
                    onSongSelected = onSongSelected,
                    libraryViewModel = libraryViewModel,
                    musicViewModel = musicViewModel,
                    onLongPress = onLongPress,
                    context = context,
                    isSelectionMode = isSelectionMode,
                    accentColor = accentColor,
                    trackColor = trackColor,
                    onTagClick = onTagClick,
                    playerViewModel = playerViewModel,
                )
            }
        }
    }
}
