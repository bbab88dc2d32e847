/*
 * Shows the user's playlists and, once one is picked, that playlist's songs, switching between the
 * two views on one nullable selection held in local composable state. With nothing selected, a
 * grid of playlists is drawn, and each item receives the mutable selection state, so choosing one
 * recomposes into the detail view. The detail view collects the playlist's songs from
 * LibraryViewModel and offers play-all and shuffle through MusicViewModel.playAll. It lists the
 * songs in a grid whose items also get the current song and the playing flag. Orientation sets
 * both grids to one column in portrait and two in landscape.
 */
package com.mimetix.monomusic.ui.screens.tabs

import android.content.res.Configuration
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.db.PlaylistEntity
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel

/**
 * Colours come in as parameters rather than from the theme, and management of a playlist is
 * delegated to the caller through onPlaylistManage; sharedTransitionScope goes only to song items,
 * while animatedVisibilityScope is not used in this body.
 */
@Composable
fun PlaylistTab(
    viewModel: MusicViewModel,
    libraryViewModel: LibraryViewModel,
    playerViewModel: PlayerViewModel,
    playlists: List<PlaylistEntity>,
    currentSong: Song?,
    isPlaying: Boolean,
    contentColor: Color,
    subContentColor: Color,
    cardBgColor: Color,
    borderColor: Color,
    onPlaylistManage: (PlaylistEntity) -> Unit,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    // The context is only handed on to song items in the detail grid.
    val context = LocalContext.current
    // Kept with remember, so the selection lasts only while this composable stays in the
    // composition; starting at null means the playlist grid is shown first.
    val selectedPlaylistState = remember { mutableStateOf<PlaylistEntity?>(null) }
    // The state object is kept next to its delegate so it can be passed to PlaylistGridItem, which
    // can then write the selection.
    var selectedPlaylist by selectedPlaylistState
    // Landscape gives both grids two columns and an 80dp end padding on the outer layout.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // 页面 A: 歌单列表
    if (selectedPlaylist == null) {
        // The bottom padding of 100dp shrinks the box before centring, so the placeholder sits
        // 50dp above the true centre.
        if (playlists.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(bottom = 100.dp), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Icon(Icons.AutoMirrored.Filled.QueueMusic, null, Modifier.size(64.dp), tint = contentColor.copy(0.2f)); Spacer(modifier = Modifier.height(16.dp)); Text("暂无歌单", color = contentColor.copy(alpha = 0.3f), fontSize = 16.sp); Text("点击右上方 “+” 按钮创建", modifier = Modifier.padding(top = 8.dp), color = contentColor.copy(0.2f), fontSize = 12.sp) } }
        } else {
            val gridCount = if (isLandscape) 2 else 1
            LazyVerticalGrid(
                columns = GridCells.Fixed(gridCount),
                modifier = Modifier.fillMaxSize().padding(end = if(isLandscape) 80.dp else 0.dp),
                contentPadding = PaddingValues(16.dp)
            ) {
                // Count equals playlists.size, so index runs from 0 to size minus one. Keys, spans
                // and content types come from the FirstGrid helpers built from the same list. The
                // key lambda reads the playlist id, and the span lambda gives every cell one
                // column, so landscape shows two playlists per row.
                items(
                    count = playlists.size,
                    key = FirstGridKeyLookup({ it.id }, playlists),
                    span = FirstGridSpanLookup({ GridItemSpan(1) }, playlists),
                    contentType = FirstGridContentTypeLookup(FirstGridNoContentType, playlists)
                ) { index ->
                    PlaylistGridItem(
                        items = playlists,
                        libraryViewModel = libraryViewModel,
                        onPlaylistManage = onPlaylistManage, // 使用透传的管理回调
                        selectedPlaylistDelegate = selectedPlaylistState,
                        cardBgColor = cardBgColor,
                        borderColor = borderColor,
                        contentColor = contentColor,
                        subContentColor = subContentColor
                    )(this, index)
                }
            }
        }
    } else {
        // 页面 B: 歌单详情
        val playlist = selectedPlaylist!!; val songsState = libraryViewModel.getSongsInPlaylist(playlist.id).collectAsState(initial = emptyList()); val songs by songsState
        // songsState starts as an empty list until the flow first emits, so the empty-playlist
        // message can appear briefly before the songs arrive.
        Column(Modifier.fillMaxSize().padding(end = if(isLandscape) 80.dp else 0.dp), horizontalAlignment = Alignment.Start) {
            // Setting the selection back to null is the only way shown here to return to the
            // playlist grid.
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) { IconButton(onClick = { selectedPlaylist = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = contentColor) }; Text(text = playlist.name, color = contentColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) }
            // Shown only when the playlist has songs. Both halves take weight 1f, so they split
            // the row evenly. The play button passes false and the shuffle surface passes true as
            // playAll's first argument, each with the list as collected at click time.
            if (songs.isNotEmpty()) { Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Button(onClick = { viewModel.playAll(false, songs) }, modifier = Modifier.weight(1f).height(44.dp), shape = RoundedCornerShape(24.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.85f))) { PlayAllButtonLabel() }; Surface(onClick = { viewModel.playAll(true, songs) }, modifier = Modifier.weight(1f).height(44.dp), shape = RoundedCornerShape(24.dp), color = cardBgColor, border = BorderStroke(0.5.dp, borderColor)) { Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Shuffle, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(6.dp)); Text("随机播放", color = contentColor, fontWeight = FontWeight.Bold) } } } }
            // The message box fills the rest of the column's height, centring the text in the
            // space under the header.
            if (songs.isEmpty()) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("歌单空空如也", color = contentColor.copy(0.3f)) } } else {
                val gridCount = if (isLandscape) 2 else 1
                // The 100dp bottom content padding lets the last rows scroll up past the bottom
                // 100dp of the grid.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(gridCount),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 100.dp)
                ) {
                    // Keys come from song ids, and every song takes one column. Each item gets
                    // both the list snapshot and the state that holds it, along with the playback
                    // status used to mark the current song.
                    items(
                        count = songs.size,
                        key = SecondGridKeyLookup({ it.id }, songs),
                        span = SecondGridSpanLookup({ GridItemSpan(1) }, songs),
                        contentType = SecondGridContentTypeLookup(SecondGridNoContentType, songs)
                    ) { index ->
                        SecondGridSongItem(songs, sharedTransitionScope, currentSong, isPlaying, contentColor, subContentColor, viewModel, context, songsState)(this, index)
                    }
                }
            }
        }
    }
}

/**
 * Declared on RowScope because it is placed inside a Button, whose content lambda runs in a
 * RowScope. No colours are set here, so the icon and text take the button's content colour.
 */
@Composable
internal fun RowScope.PlayAllButtonLabel() {
    Icon(
        imageVector = Icons.Default.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    // The 6dp gap matches the spacer used in the shuffle button, so both labels line up alike.
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "全部播放", fontWeight = FontWeight.Bold)
}
