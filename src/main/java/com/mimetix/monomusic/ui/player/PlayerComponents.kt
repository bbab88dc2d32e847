/*
 * Holds the pieces both player layouts share: the title block, the transport row, the action row,
 * the mini lyrics, and the album and more sheets. Rows read live values from PlayerViewModel flows
 * and send taps straight back to its methods, while layout-specific actions come in as callbacks.
 * The action row and the more sheet compare the page's song with currentSongDbState, the stored
 * row of the playing song. When the ids differ, the favourite flag falls back to the passed song
 * and the lyric offset is hidden. The more sheet keeps its own flags for the nested timer sheet
 * and playlist list.
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel
import com.mimetix.monomusic.utils.SettingsManager

// 音效弹窗容器色：与播放页的弹窗一致，在基底色上混入少量主题色
internal fun effectSheetContainerColor(themeColor: Color, isDark: Boolean): Color =
    if (isDark) lerp(Color(0xFF101010), themeColor, 0.18f) else lerp(Color.White, themeColor, 0.08f)

// 标题与歌手
@Composable
internal fun SongTitleBlock(song: Song, contentColor: Color, modifier: Modifier = Modifier) {
    // The title is bold headlineSmall and the artist is titleMedium at alpha 0.7. Each is cut to
    // one line with an ellipsis, so the block's height does not depend on how long the names are.
    Column(modifier = modifier) {
        Text(
            text = song.title,
            color = contentColor,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = song.artist,
            color = contentColor.copy(alpha = 0.7f),
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Play mode, previous, play / pause, next and the queue button. The play mode icon follows
 * PlaybackDelegate.cyclePlayMode: shuffle, then repeat one, then repeat all.
 */
@Composable
internal fun PlayerControls(
    playerViewModel: PlayerViewModel,
    isPlaying: Boolean,
    contentColor: Color,
    onQueueClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // repeatMode is an integer; only the value 1 picks the repeat-one icon.
    val repeatMode by playerViewModel.repeatMode.collectAsState()
    val shuffleEnabled by playerViewModel.shuffleModeEnabled.collectAsState()
    // Shuffle is checked first, so with shuffle on and repeatMode 1 the shuffle icon shows.
    // Without shuffle, repeatMode 0 and 2 both show the plain repeat icon.
    val playModeIcon = when {
        shuffleEnabled -> Icons.Rounded.Shuffle
        repeatMode == 1 -> Icons.Rounded.RepeatOne
        else -> Icons.Rounded.Repeat
    }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The button only calls cyclePlayMode. The icon changes when the repeat and shuffle flows
        // emit their new values.
        IconButton(onClick = { playerViewModel.cyclePlayMode() }) {
            Icon(playModeIcon, contentDescription = "播放模式", tint = contentColor.copy(alpha = 0.8f))
        }
        // The skip buttons use 56dp targets with 40dp icons, and play/pause uses 72dp with a 56dp
        // icon. The mode and queue buttons keep the default IconButton size.
        IconButton(onClick = { playerViewModel.playPrevious() }, modifier = Modifier.size(56.dp)) {
            Icon(Icons.Rounded.SkipPrevious, contentDescription = "上一首", tint = contentColor, modifier = Modifier.size(40.dp))
        }
        // togglePlay is called whatever isPlaying says; the argument only picks the icon and its
        // description.
        IconButton(onClick = { playerViewModel.togglePlay() }, modifier = Modifier.size(72.dp)) {
            Icon(
                if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                contentDescription = if (isPlaying) "暂停" else "播放",
                tint = contentColor,
                modifier = Modifier.size(56.dp)
            )
        }
        IconButton(onClick = { playerViewModel.playNext() }, modifier = Modifier.size(56.dp)) {
            Icon(Icons.Rounded.SkipNext, contentDescription = "下一首", tint = contentColor, modifier = Modifier.size(40.dp))
        }
        IconButton(onClick = onQueueClick) {
            Icon(Icons.Rounded.QueueMusic, contentDescription = "播放队列", tint = contentColor.copy(alpha = 0.8f))
        }
    }
}

/**
 * Favourite, audio effects, album, keep-screen-on and more. The favourite flag is read from the
 * database row of the playing song, which is what toggleFavorite flips.
 */
@Composable
internal fun PlayerActionRow(
    song: Song,
    playerViewModel: PlayerViewModel,
    contentColor: Color,
    keepScreenOn: Boolean,
    onKeepScreenOnChange: (Boolean) -> Unit,
    onAudioEffectClick: () -> Unit,
    onAlbumClick: () -> Unit,
    onMoreClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Nullable. It holds the stored row of the playing song, which can be a different song from
    // this page's.
    val dbSong by playerViewModel.currentSongDbState.collectAsState()
    // The stored row is used only when its id matches. For example, if the playing row has id 7
    // and is marked favourite while the passed song with id 7 has its own flag false, the heart
    // shows filled; on a page for song id 9, the passed song's flag decides.
    val isFavorite = (if (dbSong?.id == song.id) dbSong else song)?.isFavorite == true
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The same choice of row goes to toggleFavorite, so the toggle starts from the flag the
        // icon shows.
        IconButton(onClick = { playerViewModel.toggleFavorite(dbSong?.takeIf { it.id == song.id } ?: song) }) {
            Icon(
                if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                contentDescription = "收藏",
                tint = if (isFavorite) Color(0xFFFF4D6D) else contentColor.copy(alpha = 0.8f)
            )
        }
        IconButton(onClick = onAudioEffectClick) {
            Icon(Icons.Rounded.Equalizer, contentDescription = "音效", tint = contentColor.copy(alpha = 0.8f))
        }
        IconButton(onClick = onAlbumClick) {
            Icon(Icons.Rounded.Album, contentDescription = "专辑", tint = contentColor.copy(alpha = 0.8f))
        }
        // The row keeps no state of its own: it asks the caller to flip the flag. The icon is at
        // full strength when on and at alpha 0.4 when off.
        IconButton(onClick = { onKeepScreenOnChange(!keepScreenOn) }) {
            Icon(
                Icons.Rounded.LightMode,
                contentDescription = "屏幕常亮",
                tint = if (keepScreenOn) contentColor else contentColor.copy(alpha = 0.4f)
            )
        }
        IconButton(onClick = onMoreClick) {
            Icon(Icons.Rounded.MoreVert, contentDescription = "更多", tint = contentColor.copy(alpha = 0.8f))
        }
    }
}

/**
 * Previous, current and next lyric blocks in a small area, sized by miniLyricsFontSize and aligned
 * by lyricsAlignment. The current block is highlighted word by word where timings exist.
 */
@Composable
internal fun MiniLyrics(
    playerViewModel: PlayerViewModel,
    isCurrentPage: Boolean,
    contentColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    val lyrics by playerViewModel.lyrics.collectAsState()
    val position by playerViewModel.currentPosition.collectAsState()
    val isPlaying by playerViewModel.isPlaying.collectAsState()
    val fontSize by SettingsManager.miniLyricsFontSize.collectAsState()
    val alignment by SettingsManager.lyricsAlignment.collectAsState()
    // The smoothed position drives both the choice of block and the highlighting. Its second
    // argument is true only on the current page while playing.
    val smoothPosition = rememberSmoothPlaybackPosition(position, isCurrentPage && isPlaying)
    // Only LEFT aligns to the start; every other alignment value centres both the text and the
    // column.
    val textAlign = if (alignment == SettingsManager.LyricsAlignment.LEFT) TextAlign.Start else TextAlign.Center
    val horizontal = if (alignment == SettingsManager.LyricsAlignment.LEFT) Alignment.Start else Alignment.CenterHorizontally

    // Other pages get an empty list, so the playing song's lyrics never appear on a neighbouring
    // song's page.
    val shownLyrics = if (isCurrentPage) lyrics else emptyList()
    val current = resolveCurrentLyricBlock(shownLyrics, smoothPosition)
    // Previous and next are found from the resolved current block, so all three come from the same
    // lookup in each composition.
    val previous = resolvePreviousLyricBlock(shownLyrics, current)
    val next = resolveNextLyricBlock(shownLyrics, current)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = horizontal
    ) {
        // With no current block only the placeholder is drawn, and the early return skips the
        // three lyric texts.
        if (current == null) {
            Text("暂无歌词", color = contentColor.copy(alpha = 0.5f), fontSize = fontSize.sp, textAlign = textAlign)
            return@Column
        }
        // Neighbouring lines use 0.85 of the set size, alpha 0.4 and at most two lines; with a
        // size setting of 20 they render at 17sp.
        Text(
            text = formatLyricBlockText(previous),
            color = contentColor.copy(alpha = 0.4f),
            fontSize = (fontSize * 0.85f).sp,
            textAlign = textAlign,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // Built from the block's lines, the smoothed position and two colours: contentColor at
        // alpha 0.6 and at full strength. Unlike its neighbours, it has no line limit.
        Text(
            text = buildLyricBlockAnnotatedString(
                current.lines,
                smoothPosition,
                contentColor.copy(alpha = 0.6f),
                contentColor
            ),
            color = contentColor,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Bold,
            textAlign = textAlign
        )
        Text(
            text = formatLyricBlockText(next),
            color = contentColor.copy(alpha = 0.4f),
            fontSize = (fontSize * 0.85f).sp,
            textAlign = textAlign,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Lists the songs of one album. Tapping a song, or "play all" (the first song), passes its index
 * to onSongClick, which plays the album from there.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumBottomSheet(
    albumName: String,
    songs: List<Song>,
    onDismissRequest: () -> Unit,
    onSongClick: (Int) -> Unit,
    contentColor: Color = Color.White,
    accentColor: Color = Color(0xFF151515)
) {
    // skipPartiallyExpanded makes the sheet open fully at once instead of stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = accentColor,
        contentColor = contentColor,
        dragHandle = { BottomSheetDefaults.DragHandle(color = contentColor.copy(alpha = 0.2f)) }
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // A blank or whitespace-only album name shows the placeholder title.
                    Text(
                        text = albumName.ifBlank { "未知专辑" },
                        color = contentColor,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text("${songs.size} 首歌曲", color = contentColor.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                }
                // Disabled for an empty list, so onSongClick(0) is sent only when index 0 exists.
                Button(
                    onClick = { onSongClick(0) },
                    enabled = songs.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = contentColor.copy(alpha = 0.12f),
                        contentColor = contentColor
                    ),
                    content = ComposableSingletonsPlayerComponentsKt.lambda1
                )
            }
            Spacer(Modifier.height(12.dp))
            // The list is capped at 480dp and scrolls beyond that.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                // Keys are song ids, which must be unique in the list because LazyColumn rejects
                // duplicate keys. The index passed on a tap is the song's position in songs.
                itemsIndexed(songs, key = { _, song -> song.id }) { index, song ->
                    ListItem(
                        headlineContent = {
                            Text(song.title, color = contentColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        },
                        supportingContent = {
                            Text(song.artist, color = contentColor.copy(alpha = 0.6f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        },
                        leadingContent = {
                            AsyncImage(
                                model = song.albumArtUri,
                                contentDescription = null,
                                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop
                            )
                        },
                        modifier = Modifier.clickable { onSongClick(index) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                    )
                }
            }
        }
    }
}

/**
 * The player's more menu: play next, add to a playlist, edit the song's tags, the sleep timer and
 * the lyric offset of the playing song.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerMoreSheet(
    song: Song,
    onDismissRequest: () -> Unit,
    onEditMetadata: () -> Unit,
    viewModel: MusicViewModel,
    libraryViewModel: LibraryViewModel,
    playerViewModel: PlayerViewModel,
    contentColor: Color = Color.White,
    accentColor: Color = Color(0xFF151515)
) {
    // The remaining sleep time. Any value above 0 adds the remaining-time line under the timer
    // item.
    val sleepTimerRemaining by playerViewModel.sleepTimerRemaining.collectAsState()
    val playlists by libraryViewModel.playlists.collectAsState()
    val dbSong by playerViewModel.currentSongDbState.collectAsState()
    // Both flags are remembered inside this sheet, so they reset to closed whenever the sheet
    // leaves composition.
    var showTimerSheet by remember { mutableStateOf(false) }
    var showPlaylists by remember { mutableStateOf(false) }

    // The timer sheet is composed alongside the more sheet rather than in place of it.
    if (showTimerSheet) {
        // Choosing a time sets the timer and closes both sheets. Cancelling only clears the timer
        // and closes the timer sheet, leaving the more menu open.
        TimerBottomSheet(
            onDismiss = { showTimerSheet = false },
            onSelect = { minutes ->
                playerViewModel.setSleepTimer(minutes)
                showTimerSheet = false
                onDismissRequest()
            },
            onCancel = {
                playerViewModel.cancelSleepTimer()
                showTimerSheet = false
            },
            currentRemaining = sleepTimerRemaining,
            contentColor = contentColor,
            containerColor = accentColor
        )
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = accentColor,
        contentColor = contentColor,
        dragHandle = { BottomSheetDefaults.DragHandle(color = contentColor.copy(alpha = 0.2f)) }
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).padding(bottom = 24.dp)) {
            SongTitleBlock(song, contentColor, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            // Transparent item backgrounds let the sheet's accentColor show through every row.
            val itemColors = ListItemDefaults.colors(containerColor = Color.Transparent)
            // Queues the song to play next, then closes the menu.
            ListItem(
                headlineContent = { Text("下一首播放", color = contentColor) },
                leadingContent = { Icon(Icons.Rounded.MusicNote, null, tint = contentColor) },
                modifier = Modifier.clickable { viewModel.playSongNext(song); onDismissRequest() },
                colors = itemColors
            )
            // The row toggles the playlist list, so a second tap hides it again.
            ListItem(
                headlineContent = { Text("添加到歌单", color = contentColor) },
                leadingContent = { Icon(Icons.Rounded.PlaylistAdd, null, tint = contentColor) },
                modifier = Modifier.clickable { showPlaylists = !showPlaylists },
                colors = itemColors
            )
            if (showPlaylists) {
                // With no playlists only the placeholder shows, and the loop below draws nothing.
                if (playlists.isEmpty()) {
                    Text(
                        "暂无歌单",
                        color = contentColor.copy(alpha = 0.5f),
                        modifier = Modifier.padding(horizontal = 56.dp, vertical = 8.dp)
                    )
                }
                // Each name adds the song to that playlist by id and closes the menu.
                playlists.forEach { playlist ->
                    Text(
                        text = playlist.name,
                        color = contentColor.copy(alpha = 0.8f),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { libraryViewModel.addSongToPlaylist(song, playlist.id); onDismissRequest() }
                            .padding(horizontal = 56.dp, vertical = 12.dp)
                    )
                }
            }
            // Unlike the other rows, this one does not dismiss the sheet; what happens to the
            // sheet is left to onEditMetadata.
            ListItem(
                headlineContent = { Text("编辑歌曲信息", color = contentColor) },
                leadingContent = { Icon(Icons.Rounded.Edit, null, tint = contentColor) },
                modifier = Modifier.clickable { onEditMetadata() },
                colors = itemColors
            )
            // The supporting line exists only while the remaining time is above 0; otherwise the
            // item shows its title alone.
            ListItem(
                headlineContent = { Text("睡眠定时", color = contentColor) },
                supportingContent = if (sleepTimerRemaining > 0) {
                    { Text("剩余 ${formatTime(sleepTimerRemaining)}", color = contentColor.copy(alpha = 0.6f)) }
                } else null,
                leadingContent = { Icon(Icons.Rounded.Timer, null, tint = contentColor) },
                modifier = Modifier.clickable { showTimerSheet = true },
                colors = itemColors
            )
            // The offset belongs to the playing song's row, so it is only offered for that song.
            if (dbSong?.id == song.id) {
                // dbSong is a delegated state read, so Kotlin cannot smart-cast it after the id
                // check. The safe call and the 0 fallback cover that.
                val offset = dbSong?.lyricOffset ?: 0L
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The offset is in milliseconds and is shown as seconds with a sign and one
                    // decimal: -1500 reads -1.5s and 500 reads +0.5s.
                    Text("歌词偏移 ${"%+.1f".format(offset / 1000f)}s", color = contentColor)
                    Row {
                        // Each button sends the shown offset plus or minus 500. Starting from 0,
                        // one tap on -0.5s sends -500, and a second tap after the row updates
                        // sends -1000.
                        TextButton(onClick = { playerViewModel.updateLyricOffset(offset - 500L) }) {
                            Text("-0.5s", color = contentColor)
                        }
                        TextButton(onClick = { playerViewModel.updateLyricOffset(offset + 500L) }) {
                            Text("+0.5s", color = contentColor)
                        }
                    }
                }
            }
        }
    }
}
