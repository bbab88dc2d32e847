package com.mimetix.monomusic.ui.screens.tabs

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel
import com.mimetix.monomusic.ui.components.HorizontalSwipeBox
import com.mimetix.monomusic.ui.screens.SongItem

// Builds one grid row for a song. Outside selection mode the row sits in a
// horizontal swipe box with favourite and playlist actions.
@Composable
private fun LazyGridItemScope.trackListItem(
    songs: LazyPagingItems<Song>,
    currentSong: Song?,
    selectionMode: Boolean,
    sharedTransitionScope: SharedTransitionScope,
    selectedSongs: List<Long>,
    onToggleSelection: (Long) -> Unit,
    libraryViewModel: LibraryViewModel,
    musicViewModel: MusicViewModel,
    onAddToPlaylistSingle: (Song) -> Unit,
    context: Context,
    isPlaying: Boolean,
    contentColor: Color,
    secondaryColor: Color,
    onAddToPlaylist: (Song?) -> Unit,
    playerViewModel: PlayerViewModel,
    index: Int
) {
    // A paging placeholder (item not loaded yet) renders nothing for this cell until the page
    // arrives.
    val song = songs[index] ?: return
    val isCurrent = currentSong?.id == song.id
    
    // Rebuilt only when the song id or selection mode changes; other captured values keep what
    // they held when the lambda was built.
    val onClick = remember(song.id, selectionMode) {
        {
            onSongRowClick(selectionMode, selectedSongs, song, onToggleSelection, libraryViewModel, musicViewModel)
        }
    }
    
    // A long press only starts selection; once selection mode is on it does nothing, so toggling
    // then goes through onClick.
    val onLongClick = remember(song.id, selectionMode) {
        {
            if (!selectionMode) {
                onToggleSelection(song.id)
            }
        }
    }
    
    val onAddClick = remember(song.id) {
        {
            onAddToPlaylistSingle(song)
        }
    }

    // Keyed on the whole song rather than its id, so any change to the song value rebuilds the
    // action.
    val onPlayNext = remember(song) {
        {
            musicViewModel.playSongNext(song)
            Toast.makeText(context, "已设为下次播放", Toast.LENGTH_SHORT).show()
        }
    }
    if (!selectionMode) {
        val onSwipeAddToPlaylist = remember(onAddToPlaylist, song, context) {
            {
                onAddToPlaylist(song)
                Toast.makeText(context, "选择要加入的歌单", Toast.LENGTH_SHORT).show()
            }
        }
        val onSwipeFavorite = remember(playerViewModel, song, context) {
            {
                playerViewModel.toggleFavorite(song)
                // The wording comes from the captured song's isFavorite, so it describes the new
                // state only while that flag still holds the pre-toggle value.
                Toast.makeText(context, if (song.isFavorite) "已取消收藏" else "已收藏", Toast.LENGTH_SHORT).show()
            }
        }
        // Background feedback: fade = progress / 0.4, capped at 1. For example, progress 0.2 gives
        // fade 0.5, scale 1.0 and alpha 0.7. From progress 0.4 on, scale stays at 1.2 and alpha at
        // 1.
        HorizontalSwipeBox(
            onLeftSwipe = onSwipeAddToPlaylist,
            onRightSwipe = onSwipeFavorite,
            bgContent = { progress, isLeftSwipe ->
                val intensity = 0.4f
                val threshold = progress >= intensity
                
                val fade = if (threshold) 1.0f else (progress / intensity).coerceIn(0f, 1f)
                val scale = 0.8f + 0.4f * fade
                val alpha = 0.4f + 0.6f * fade
                
                val bgModifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(16.dp))
                
                Box(
                    modifier = bgModifier,
                    contentAlignment = Alignment.TopStart
                ) {
                    // isLeftSwipe false means a right swipe, which matches onRightSwipe
                    // (favourite). The other branch is the playlist action.
                    if (!isLeftSwipe) {
                        // Right swipe: toggle favorite
                        val alignmentModifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 24.dp)
                            .offset(x = (-30).dp + (30f * fade).dp) // Slides in from left
                            
                        // Scale and alpha are applied in the graphics layer, so the animation does
                        // not change the row's measured size.
                        val animatedModifier = alignmentModifier.graphicsLayer {
                            this.alpha = alpha
                            this.scaleX = scale
                            this.scaleY = scale
                        }
                        
                        // Both actions switch to their active colour and bold text at the same 0.4
                        // progress where fade stops growing.
                        val activeColor = Color(0xFFFF4D4D)
                        val inactiveColor = contentColor.copy(alpha = 0.5f)
                        val baseColor = if (threshold) activeColor else inactiveColor
                        
                        Row(modifier = animatedModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Favorite, null, tint = baseColor)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(if (song.isFavorite) "取消收藏" else "收藏", color = baseColor, fontWeight = if (threshold) FontWeight.Bold else FontWeight.Medium)
                        }
                    } else {
                        // Left swipe: add to playlist
                        val alignmentModifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 24.dp)
                            .offset(x = (30.dp - (30f * fade).dp)) // Slides in from right
                            
                        val animatedModifier = alignmentModifier.graphicsLayer {
                            this.alpha = alpha
                            this.scaleX = scale
                            this.scaleY = scale
                        }
                        
                        val inactiveColor = contentColor.copy(alpha = 0.5f)
                        val baseColor = if (threshold) MaterialTheme.colorScheme.primary else inactiveColor
                        
                        Row(modifier = animatedModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.AutoMirrored.Filled.PlaylistAdd, null, tint = baseColor)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("加入歌单", color = baseColor, fontWeight = if (threshold) FontWeight.Bold else FontWeight.Medium)
                        }
                    }
                }
            },
            content = {
                songItemContent(song, isCurrent, isPlaying, contentColor, secondaryColor, onAddClick, onPlayNext, onLongClick, onClick)
            }
        )
    } else {
        // In selection mode there is no swipe box, so swipes cannot favourite or add songs while
        // selecting. The playing state is shown only on the current song.
        SongItem(
            song,
            isCurrent,
            isPlaying && isCurrent,
            true,
            selectedSongs.contains(song.id),
            Modifier,
            contentColor,
            secondaryColor,
            onAddClick,
            onPlayNext,
            onLongClick,
            onClick
        )
    }
}
