/*
 * Draws one row of a song list and offers it in two call forms. The full form builds a fixed 48dp
 * cover box, a weighted text column and a trailing area, and picks colours from isCurrent,
 * isSelected and the song's blacklist flag. The second form only renames the Explore screen's
 * parameters and forwards to the first. The row remembers nothing, so selection, playing state and
 * every action come from the caller's arguments and callbacks.
 */
package com.mimetix.monomusic.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.mimetix.monomusic.data.Song

/**
 * One song row: cover, title, artist and quality tag, then the play-next and more buttons, or a
 * check mark in selection mode. A tap runs onPlay when given, otherwise onClick; a long press runs
 * onLongClick. A null button callback hides that button.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SongItem(
    song: Song,
    isCurrent: Boolean,
    isPlaying: Boolean,
    isSelectionMode: Boolean = false,
    isSelected: Boolean = false,
    modifier: Modifier = Modifier,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    subContentColor: Color = contentColor.copy(alpha = 0.6f),
    onMoreClick: (() -> Unit)? = null,
    onPlayNext: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit = {},
    onPlay: (() -> Unit)? = null
) {
    // The theme's primary colour marks the current title, the quality chip, the selection check
    // and, at alpha 0.08, the selected row's background.
    val accent = MaterialTheme.colorScheme.primary
    // Modifiers apply from the outside in, so the click area and the selection background cover
    // the whole row, padding included. Selection mode does not change what a tap or long press
    // does: whatever the caller passes still runs, and with onLongClick null a long press does
    // nothing.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onPlay ?: onClick, onLongClick = onLongClick)
            .background(if (isSelected) accent.copy(alpha = 0.08f) else Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 48dp square clipped to 10dp corners. The tint from song.generatedColor at alpha
        // 0.3 shows behind the note icon and wherever the image draws nothing.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(song.generatedColor).copy(alpha = 0.3f)),
            contentAlignment = Alignment.Center
        ) {
            // A custom cover wins over the album art. The note icon appears only when both are
            // null.
            val cover = song.customCoverUri ?: song.albumArtUri
            if (cover != null) {
                AsyncImage(
                    model = cover,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    contentScale = ContentScale.Crop
                )
            } else {
                // The fallback icon is tinted from contentColor at alpha 0.5 and has no content
                // description.
                Icon(Icons.Default.MusicNote, null, modifier = Modifier.size(22.dp), tint = contentColor.copy(alpha = 0.5f))
            }
            // The playing song shows the equalizer over its cover.
            if (isCurrent && isPlaying) {
                // Drawn after the cover, so it sits on top of it. A current song that is paused
                // shows its plain cover.
                Box(
                    modifier = Modifier.size(48.dp).background(Color.Black.copy(alpha = 0.4f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.GraphicEq, "Playing", modifier = Modifier.size(22.dp), tint = Color.White)
                }
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column the width that the cover and trailing icons leave, so
        // long titles and artists end in an ellipsis instead of pushing the buttons off the row.
        Column(modifier = Modifier.weight(1f)) {
            // The current flag is checked first. A blacklisted song that is current still shows in
            // bold accent; only a non-current blacklisted song is dimmed to alpha 0.4.
            Text(
                text = song.title,
                color = if (isCurrent) accent else if (song.isBlacklisted) contentColor.copy(alpha = 0.4f) else contentColor,
                fontSize = 15.sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty tag draws neither the chip nor its 6dp spacer, so the artist starts
                // flush left.
                if (song.qualityTag.isNotEmpty()) {
                    Text(
                        text = song.qualityTag,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(accent.copy(alpha = 0.12f))
                            .padding(horizontal = 4.dp),
                        color = accent,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                Text(
                    text = song.artist,
                    color = subContentColor,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Selection mode replaces both buttons, even when their callbacks are set, and shows only
        // the check state.
        if (isSelectionMode) {
            Icon(
                if (isSelected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                contentDescription = null,
                modifier = Modifier.padding(start = 8.dp).size(22.dp),
                tint = if (isSelected) accent else subContentColor
            )
        } else {
            if (onPlayNext != null) {
                IconButton(onClick = onPlayNext) {
                    Icon(Icons.AutoMirrored.Filled.PlaylistPlay, "下一首播放", tint = subContentColor)
                }
            }
            if (onMoreClick != null) {
                IconButton(onClick = onMoreClick) {
                    Icon(Icons.Default.MoreVert, "更多", tint = subContentColor)
                }
            }
        }
    }
}

/**
 * The Explore screen's call forms. A tap plays through onPlaySongClick, onRecommendClick or
 * onPlayClick, the first one given; onAddToQueueClick is the play-next button.
 */
@Composable
fun SongItem(
    song: Song,
    isCurrentSong: Boolean,
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
    contentColor: Color,
    subContentColor: Color,
    onClick: () -> Unit,
    onAddToQueueClick: (() -> Unit)? = null,
    onPlaySongClick: (() -> Unit)? = null,
    onPlayClick: (() -> Unit)? = null,
    onRecommendClick: (() -> Unit)? = null
) {
    // Selection mode, the more button and long press stay at their defaults here. If none of the
    // three play callbacks is given, onPlay is null and a tap falls back to onClick. For example,
    // passing only onPlayClick makes every tap call it and never onClick.
    SongItem(
        song = song,
        isCurrent = isCurrentSong,
        isPlaying = isPlaying,
        modifier = modifier,
        contentColor = contentColor,
        subContentColor = subContentColor,
        onPlayNext = onAddToQueueClick,
        onClick = onClick,
        onPlay = onPlaySongClick ?: onRecommendClick ?: onPlayClick
    )
}
