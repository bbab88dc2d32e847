/*
 * Adds one animated, clickable row per playlist to a lazy list. Tapping a row adds to that
 * playlist only the selected song ids it does not already hold, then calls onComplete. Each row
 * collects its playlist's songs from the view model as state. It also reveals itself after a delay
 * that grows with its position.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistPlay
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mimetix.monomusic.data.db.PlaylistEntity
import com.mimetix.monomusic.ui.LibraryViewModel

import kotlinx.coroutines.delay

/**
 * columnScope is passed in because AnimatedVisibility is called as a ColumnScope extension, and
 * the item lambdas here only have a lazy item scope.
 */
internal fun LazyListScope.batchAddToPlaylistItems(
    items: List<PlaylistEntity>,
    libraryViewModel: LibraryViewModel,
    columnScope: ColumnScope,
    selectedSongIds: List<Long>,
    onComplete: () -> Unit,
    contentColor: Color,
    cardBgColor: Color,
    borderColor: Color,
) {
    itemsIndexed(items) { index, playlist ->
        val playlistSongs by libraryViewModel.getSongsInPlaylist(playlist.id)
            .collectAsState(initial = emptyList())
        // Held per item with remember. A row that leaves composition and comes back starts hidden
        // again and replays its entrance.
        var visible by remember { mutableStateOf(false) }

        // Rows appear one after another, staggered by their position
        LaunchedEffect(Unit) {
            // Keyed on Unit, so it runs once each time the row enters composition. For example,
            // index 4 waits 200 ms before showing.
            delay(index * 50L)
            visible = true
        }

        columnScope.AnimatedVisibility(
            visible = visible,
            enter = slideInVertically(
                initialOffsetY = { it / 2 },
            ) + fadeIn(animationSpec = tween(400))
        ) {
            Surface(
                onClick = {
                    val existingIds = playlistSongs.asSequence().map { song -> song.id }.toHashSet()
                    val missingIds = selectedSongIds.filterNot(existingIds::contains)
                    if (missingIds.isNotEmpty()) {
                        // Skipped when every selected song is already present. onComplete still
                        // runs in both cases.
                        libraryViewModel.addSongsToPlaylist(missingIds, playlist.id)
                    }
                    onComplete()
                },
                shape = RoundedCornerShape(0.dp),
                color = cardBgColor,
                modifier = Modifier.fillMaxWidth().border(0.5.dp, borderColor),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier.size(28.dp).clip(CircleShape).background(contentColor.copy(alpha = 0.08f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.AutoMirrored.Rounded.PlaylistPlay,
                            contentDescription = "Add to playlist",
                            modifier = Modifier.size(16.dp),
                            tint = contentColor.copy(alpha = 0.7f)
                        )
                    }
                    Spacer(Modifier.width(14.dp))
                    Text(
                        playlist.name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = contentColor.copy(alpha = 0.85f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
