package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.LazyPagingItems
import com.mimetix.monomusic.data.SongFilter
import com.mimetix.monomusic.data.db.AlbumAggregate
import com.mimetix.monomusic.data.db.ArtistAggregate
import com.mimetix.monomusic.data.AssetStats
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.screens.AlbumGridItem
import com.mimetix.monomusic.ui.screens.ArtistGridItem
import com.mimetix.monomusic.ui.screens.AssetStatsCard

// Grid cell for one artist; a slot that is not loaded yet renders nothing.
@Composable
private fun LazyGridItemScope.ArtistCell(
    artists: LazyPagingItems<ArtistAggregate>,
    index: Int,
    textColor: Color,
    model: LibraryViewModel
) {
    // Reading by index also tells the pager this slot was reached so later pages load; null marks
    // a slot not loaded yet.
    val aggregate = artists[index]
    if (aggregate != null) {
        ArtistGridItem(aggregate, textColor) { model.navigateToArtist(aggregate.artist) }
    }
}

// Grid cell for one album; a slot that is not loaded yet renders nothing.
@Composable
private fun LazyGridItemScope.AlbumCell(
    albums: LazyPagingItems<AlbumAggregate>,
    index: Int,
    textColor: Color,
    model: LibraryViewModel
) {
    // Reading by index also tells the pager this slot was reached so later pages load; null marks
    // a slot not loaded yet.
    val aggregate = albums[index]
    if (aggregate != null) {
        AlbumGridItem(aggregate, textColor) { model.navigateToAlbum(aggregate.album) }
    }
}

// Header of the grid: a back row while a folder, artist or album is opened,
// otherwise the library stats card on the unfiltered list without a search query.
@Composable
private fun LazyGridItemScope.TrackListHeader(
    tracks: LazyPagingItems<*>,
    textColor: Color,
    secondaryTextColor: Color,
    accentColor: Color,
    cardColor: Color,
    filterState: State<SongFilter>,
    folderState: State<String?>,
    artistState: State<String?>,
    albumState: State<String?>,
    model: LibraryViewModel,
    searchQueryState: State<String>,
    statsState: State<AssetStats>
) {
    // && binds tighter than ||, so each filter counts only with its own target set; a filter with
    // a null target shows no back row.
    if (filterState.value == SongFilter.FOLDER && folderState.value != null ||
        filterState.value == SongFilter.ARTIST && artistState.value != null ||
        filterState.value == SongFilter.ALBUM && albumState.value != null
    ) {
        // Folder paths are shown by their last segment
        val title = folderState.value?.split("/")?.lastOrNull()
            ?: artistState.value
            ?: albumState.value
            ?: "内容"
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clearing all three targets closes whichever folder, artist or album is open, so one
            // back button serves every filter.
            IconButton(onClick = {
                model.navigateToFolder(null)
                model.navigateToArtist(null)
                model.navigateToAlbum(null)
            }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = textColor)
            }
            Text(
                text = title,
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    } else if (searchQueryState.value.isEmpty() && tracks.itemCount > 0 && filterState.value == SongFilter.ALL) {
        // Stats appear only on the ALL filter with a non-empty list and an empty query, so an
        // empty library shows no card.
        AssetStatsCard(statsState.value, textColor, secondaryTextColor, accentColor, cardColor)
    }
}
