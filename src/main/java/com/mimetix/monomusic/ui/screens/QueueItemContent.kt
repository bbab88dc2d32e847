/*
 * Renders one queue row for a given index: song title, artist, a 56dp album-art thumbnail and an
 * overflow menu with two actions. The constructor captures the song list, the current song id, the
 * playing flag, colors, callbacks and one shared MutableState, and invoke looks up the song by
 * index and builds a Material ListItem from it. Rows that are not the current song are drawn at
 * reduced opacity, and the current row shows a play or pause glyph over its art. The shared
 * actionMenuSongId holds at most one song id, so at most one row's menu is open at a time. Menu
 * actions pass the song to onPlayNext or onMoveToTop and then clear that id.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.VerticalAlignTop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import com.mimetix.monomusic.data.Song
import java.util.Random

// Row content for each song in the queue list, with its action menu.
private class QueueItemContent(
    private val items: List<Song>,
    private val currentSongId: Long?,
    private val onSongClick: (Song) -> Unit,
    private val contentColor: Color,
    private val isPlaying: Boolean,
    private val containerColor: Color,
    private val actionMenuSongId: MutableState<Long?>,
    private val onPlayNext: (Song) -> Unit,
    private val onMoveToTop: (Song) -> Unit,
) {
    /**
     * Draws the row for items[index], taking every per-row value from that song and from the
     * captured constructor state.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexing throws IndexOutOfBoundsException if index is outside items, so callers must
        // pass indices from the same list this instance was built with.
        val song = items[index]
        val songId = song.id
        // When currentSongId is null, no song id can equal it, so every row is treated as not
        // current and drawn dimmed.
        val isCurrent = currentSongId == songId

        // Animates between 1 and 0.45 when this row becomes or stops being current, so the change
        // fades instead of jumping. The alpha is applied separately to the title, the artist and
        // the art, not to the whole ListItem, so the overflow button stays at full opacity.
        val opacity by animateFloatAsState(
            targetValue = if (isCurrent) 1f else 0.45f,
            label = "QueueItemOpacity",
        )

        // The seed is the hash of title and artist joined with no separator, so a title "ab" with
        // artist "c" gets the same seed as a title "a" with artist "bc". Songs with identical
        // title and artist always share a fallback color.
        val seed = (song.title + song.artist).hashCode()
        // Keyed on seed, so the Random is recreated only when the seed changes. A java.util.Random
        // with a given seed always returns the same first nextInt. OR-ing with 0xFF000000 forces
        // the alpha byte to 255 and keeps the random RGB bits, so 0x00123456 becomes the opaque
        // 0xFF123456.
        val fallbackAvatarColor = remember(seed) {
            Color(
                Random(seed.toLong()).nextInt() or 0xFF000000.toInt(),
            )
        }

        // A tap anywhere in the row calls onSongClick with this song. The transparent container
        // set below lets the enclosing surface's color show through.
        ListItem(
            modifier = Modifier.clickable { onSongClick(song) },
            headlineContent = {
                Text(
                    song.title,
                    color = contentColor,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.graphicsLayer(alpha = opacity),
                )
            },
            supportingContent = {
                Text(
                    song.artist,
                    color = contentColor.copy(alpha = 0.6f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.graphicsLayer(alpha = opacity),
                )
            },
            leadingContent = {
                Box(
                    modifier =
                        Modifier
                            .size(56.dp)
                            .graphicsLayer(alpha = opacity)
                            .clip(RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Coil loads albumArtUri with a crossfade. The subcompose variant exposes
                    // painter.state to the content lambda, so the slot can swap between the
                    // fallback tile and the loaded image.
                    SubcomposeAsyncImage(
                        model =
                            ImageRequest
                                .Builder(LocalContext.current)
                                .data(song.albumArtUri)
                                .crossfade(true)
                                .build(),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Only Error and Empty show the colored tile. Every other state, including
                        // Loading, takes the else branch and draws the painter's content.
                        when (painter.state) {
                            is AsyncImagePainter.State.Error,
                            is AsyncImagePainter.State.Empty,
                                -> {
                                // The fallback tile is already a solid color, so for the current
                                // row the white icon sits directly on it with no dark overlay.
                                Box(
                                    modifier = Modifier.fillMaxSize().background(fallbackAvatarColor),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The glyph follows isPlaying: Pause while playing, PlayArrow
                                    // otherwise. Its contentDescription changes with it.
                                    if (isCurrent) {
                                        Icon(
                                            imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                            contentDescription = if (isPlaying) "Pause" else "Play",
                                            tint = Color.White,
                                            modifier = Modifier.size(32.dp),
                                        )
                                    }
                                }
                            }

                            else -> {
                                // The image content is drawn with LocalContentColor set to
                                // Unspecified instead of the color it would otherwise inherit from
                                // the ListItem.
                                CompositionLocalProvider(LocalContentColor provides Color.Unspecified) {
                                    SubcomposeAsyncImageContent(
                                        modifier = Modifier.fillMaxSize(),
                                        contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                    )
                                }
                                // Only the current row gets a 40% black overlay on its artwork,
                                // and the white play or pause glyph is drawn on top of it.
                                if (isCurrent) {
                                    Box(
                                        modifier =
                                            Modifier
                                                .fillMaxSize()
                                                .background(Color.Black.copy(alpha = 0.4f)),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Icon(
                                            imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                            contentDescription = if (isPlaying) "Pause" else "Play",
                                            tint = Color.White,
                                            modifier = Modifier.size(32.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            },
            trailingContent = {
                Box(
                    modifier = Modifier,
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Toggles the shared id. Tapping the button of the row whose menu is open sets
                    // it to null and closes it. Tapping another row's button replaces the id,
                    // which closes the previous row's menu because its expanded check no longer
                    // matches.
                    IconButton(
                        onClick = {
                            actionMenuSongId.value =
                                if (actionMenuSongId.value == song.id) null else song.id
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.MoreVert,
                            contentDescription = "Song Options",
                            tint = contentColor,
                            modifier = Modifier.size(24.dp),
                        )
                    }

                    // The menu is open only while the shared id equals this song's id. Dismissing
                    // it, or choosing either item, sets the id back to null. Each item calls its
                    // callback first and then clears the id, so the menu closes after the action
                    // runs. The TopStart Box places the menu relative to the options button.
                    DropdownMenu(
                        expanded = actionMenuSongId.value == song.id,
                        onDismissRequest = { actionMenuSongId.value = null },
                        containerColor = containerColor,
                        content = {
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = "Play next",
                                        color = Color.White,
                                    )
                                },
                                onClick = {
                                    onPlayNext(song)
                                    actionMenuSongId.value = null
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Rounded.PlaylistPlay,
                                        contentDescription = null,
                                        tint = Color.White,
                                    )
                                },
                                contentPadding = PaddingValues(
                                    horizontal = 12.dp,
                                    vertical = 0.dp,
                                ),
                            )
                            HorizontalDivider(
                                color = contentColor.copy(alpha = 0.1f),
                                thickness = 0.5.dp,
                            )

                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = "Move to top",
                                        color = Color.White,
                                    )
                                },
                                onClick = {
                                    onMoveToTop(song)
                                    actionMenuSongId.value = null
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Rounded.VerticalAlignTop,
                                        contentDescription = null,
                                        tint = Color.White,
                                    )
                                },
                                contentPadding = PaddingValues(
                                    horizontal = 12.dp,
                                    vertical = 0.dp,
                                ),
                            )
                        },
                    )
                }
            },
            colors =
                ListItemDefaults.colors(
                    containerColor = Color.Transparent,
                ),
        )
    }
}
