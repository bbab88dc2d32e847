/*
 * Renders one playlist row for a lazy grid. The instance holds the playlist list, view model,
 * callbacks and colours, and calling it with an index draws the item at that position. Each row
 * collects that playlist's songs from the view model as state. It then shows either a remote cover
 * image, for a Subsonic playlist with a known source and cover art, or a cover built from those
 * songs. Beside the cover it lays out the name, an origin icon, an owner and song-count line, and
 * an optional one-line description.
 */
package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.mimetix.monomusic.data.db.PlaylistEntity
import com.mimetix.monomusic.data.subsonic.SubsonicManager
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.components.PlaylistCover
import com.mimetix.monomusic.utils.SettingsManager

/**
 * Keeps no mutable state of its own. Selection is written through the shared
 * selectedPlaylistDelegate, so whoever owns that state sees the change.
 */
class PlaylistGridItem(
    private val items: List<PlaylistEntity>,
    private val libraryViewModel: LibraryViewModel,
    private val onPlaylistManage: (PlaylistEntity) -> Unit,
    private val selectedPlaylistDelegate: MutableState<PlaylistEntity?>,
    private val cardBgColor: Color,
    private val borderColor: Color,
    private val contentColor: Color,
    private val subContentColor: Color
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val playlist = items[index]
        // Starts as an empty list until the flow emits, so on first composition the count reads 0
        // and the songs-based cover is drawn from no songs.
        val songs by libraryViewModel.getSongsInPlaylist(playlist.id).collectAsState(emptyList())
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 12.dp)
                // Long press opens playlist management, a plain click selects the playlist
                .combinedClickable(
                    onLongClick = PlaylistManageAction(onPlaylistManage, playlist),
                    onClick = SelectPlaylistAction(playlist, selectedPlaylistDelegate)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both conditions are needed. A Subsonic playlist without coverArt falls through to
            // the songs-based cover, as does every playlist from any other origin.
            if (playlist.originProvider == "SUBSONIC" && playlist.coverArt != null) {
                val sources by SettingsManager.subsonicSources.collectAsState()
                // Sources are matched by URL against originSourceId. If no configured source
                // matches, no cover URL can be built and the songs-based cover is used instead.
                val source = sources.find { it.url == playlist.originSourceId }
                if (source != null) {
                    // The cover is requested at size 300 for a 60 dp box, and Crop below fills the
                    // rounded square without letterboxing.
                    val coverUrl = SubsonicManager.getCoverArtUrl(source, playlist.coverArt, 300)
                    Box(
                        modifier = Modifier.size(60.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(cardBgColor)
                            .border(0.5.dp, borderColor, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        AsyncImage(
                            model = coverUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                } else {
                    PlaylistCover(songs, cardBgColor, borderColor, contentColor)
                }
            } else {
                PlaylistCover(songs, cardBgColor, borderColor, contentColor)
            }
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(
                    text = playlist.name,
                    color = contentColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Playlists with a null originProvider get neither icon nor spacer. Subsonic
                    // playlists show a cloud, and any other provider shows a globe.
                    if (playlist.originProvider != null) {
                        Icon(
                            imageVector = if (playlist.originProvider == "SUBSONIC") Icons.Default.Cloud else Icons.Default.Public,
                            contentDescription = null,
                            modifier = Modifier.size(10.dp),
                            tint = subContentColor.copy(alpha = 0.5f)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                    // The owner is prefixed only when present. For example, owner "admin" with 12
                    // songs gives "admin • 12" followed by the song suffix, while a null owner
                    // gives just the count and suffix.
                    val countText = if (playlist.owner != null) "${playlist.owner} • ${songs.size} 首歌曲" else "${songs.size} 首歌曲"
                    Text(
                        text = countText,
                        color = subContentColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // isNullOrBlank rejects both null and whitespace-only descriptions. The non-null
                // assertion below relies on this check.
                if (!playlist.description.isNullOrBlank()) {
                    Text(
                        text = playlist.description!!,
                        modifier = Modifier.padding(top = 2.dp),
                        color = subContentColor.copy(alpha = 0.5f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
