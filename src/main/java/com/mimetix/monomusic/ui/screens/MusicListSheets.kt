/*
 * Four modal bottom sheets for the music list: the play queue, per-song options, per-playlist
 * options, and adding a batch of songs to a playlist. Each one wraps ModalBottomSheet with
 * skipPartiallyExpanded set, takes its colors from the caller with dark defaults, and reports taps
 * through callbacks. The caller owns the data and the sheet's visibility. Only the playlist
 * options sheet calls onDismiss itself, after each of its actions. The queue sheet keeps its own
 * UI state: which row shows the long-press action overlay, and the scroll position, which follows
 * the current song. The batch sheet is the only one that talks to LibraryViewModel directly,
 * reading playlist covers and writing the selected songs into a playlist.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.VerticalAlignTop
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.db.PlaylistEntity
import com.mimetix.monomusic.ui.LibraryViewModel
import kotlinx.coroutines.delay

/**
 * Shows the queue as fixed-height rows under a header with the song count and an optional clear
 * button. A tap plays a row, and a long press lays an action overlay over that row. Every action
 * goes out through a callback. The sheet never edits songs itself, so moves and clears only show
 * once the caller passes a new list. Song ids must be unique within songs, because they are used
 * as LazyColumn keys, and Compose rejects duplicate keys.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QueueBottomSheet(
    songs: List<Song>,
    currentSongId: Long?,
    isPlaying: Boolean = false,
    onSongClick: (Song) -> Unit,
    onPlayNext: (Song) -> Unit,
    onMoveToTop: (Song) -> Unit,
    onClearKeepCurrent: () -> Unit,
    onDismiss: () -> Unit,
    contentColor: Color = Color.White,
    containerColor: Color = Color(0xFF151515)
) {
    // Read on each composition, so rotating the device recomputes the landscape padding below.
    val configuration = LocalConfiguration.current
    val isLandscape =
        configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    // Skipping the partially expanded state makes the sheet open straight to full height, with no
    // half-height stop in between.
    val bottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Outside taps and drag-down dismissal both go to onDismiss, and the caller is expected to
    // stop composing the sheet. The drag handle is tinted with contentColor at 20% alpha so it
    // matches custom themes.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = bottomSheetState,
        containerColor = containerColor,
        contentColor = contentColor,
        dragHandle = { BottomSheetDefaults.DragHandle(color = contentColor.copy(alpha = 0.2f)) }
    ) {
        // In landscape, 100dp of side padding keeps the list away from the screen edges. The 32dp
        // bottom padding leaves room under the last row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = if (isLandscape) 100.dp else 0.dp)
                .padding(bottom = 32.dp)
        ) {
            // This Box and the 600dp cap below center a column of bounded width. On tablets or in
            // landscape the rows don't stretch across the whole sheet.
            Box(
                modifier = Modifier.fillMaxWidth().wrapContentHeight(),
                contentAlignment = Alignment.Center
            ) {
                Column(modifier = Modifier.widthIn(max = 600.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The count covers every entry in songs, including the one that is
                        // playing.
                        Text(
                            text = "播放队列 (${songs.size})",
                            fontWeight = FontWeight.Bold,
                            color = contentColor,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // The clear button appears only when there is something besides the
                        // current song to remove and a current song is known to keep. It checks
                        // that currentSongId is non-null, but not that this id is in songs.
                        if (songs.size > 1 && currentSongId != null) {
                            TextButton(onClick = { onClearKeepCurrent() }) {
                                // Decorative icon with no contentDescription; the text label
                                // beside it carries the meaning.
                                Icon(Icons.Default.Delete, 
                                    null, 
                                    modifier = Modifier.size(18.dp)
                                )
                                Spacer(Modifier.width(4.dp))
                                Text("清空", 
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }
                    
                    val listState = rememberLazyListState()
                    // Recomputed only when the list or the current id changes. It is -1 when no
                    // song has currentSongId, and the scroll effect below then does nothing.
                    val currentIndex = remember(songs, currentSongId) {
                        songs.indexOfFirst { it.id == currentSongId }
                    }
                    
                    // The density is needed because animateScrollToItem takes its offset in
                    // pixels, while the row height is given in dp.
                    val density = LocalDensity.current

                    // 当前显示操作按钮的歌曲
                    var swipedSongId by remember { mutableStateOf<Long?>(null) }

                    // 当前播放项变化时滚动到该项
                    LaunchedEffect(currentIndex) {
                        // Skipped when currentIndex is -1. The effect is keyed on the index, so it
                        // relaunches when the current song moves or changes, and a new launch
                        // cancels any scroll still running.
                        if (currentIndex >= 0) {
                            // The height of the visible list area in pixels, read from the list's
                            // most recent layout.
                            val viewportHeight = listState.layoutInfo.viewportSize.height
                            val itemHeight = 68.dp // 和列表项的固定高度一致
                            // The pixel value is truncated to an Int so that it can join the
                            // integer offset arithmetic below.
                            val itemHeightPx = with(density) { itemHeight.toPx().toInt () }

                            // 让当前项靠近视口中心（稍微偏上一点）
                            val scrollOffset = -(viewportHeight / 4 - itemHeightPx / 2)

                            // A negative offset places the item below the viewport top. Example: a
                            // viewport of 1600px at density 2.75 gives a row of 187px. The offset
                            // is -(400 - 93) = -307, so the row's top sits 307px down and its
                            // center lands at about a quarter of the viewport height.
                            listState.animateScrollToItem(currentIndex, scrollOffset)
                        }
                    }
                
                    // Capped at 550dp so the sheet never grows past that height. Longer queues
                    // scroll inside the list.
                    LazyColumn(
                        state = listState, 
                        modifier = Modifier.heightIn(max = 550.dp), 
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ){
                        // Keying by song id ties each row's remembered animation to its song
                        // rather than its position. A row that the caller reorders, for example by
                        // moving it to the top, keeps its state.
                        itemsIndexed(songs, key = { _, song -> song.id }) { index, song ->
                            val isCurrent = song.id == currentSongId
                            // Fades the overlay between 0 and 1 whenever swipedSongId starts or
                            // stops pointing at this song. Only one row can be selected at a time,
                            // so a long press on another row fades this one out.
                            val overlayAlpha by animateFloatAsState(
                                targetValue = if (swipedSongId == song.id) 1f else 0f,
                                label = "queueActions"
                            )

                            // The 68dp here must match itemHeight in the scroll effect above.
                            // Otherwise the centering offset is computed for the wrong row size.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(68.dp) // 固定高度，便于滚动计算
                            ) {
                                // The long press only marks this song in swipedSongId; the overlay
                                // drawn over the row reads that state. The current row is
                                // highlighted with primary-colored bold text and a faint container
                                // tint.
                                ListItem(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(Color.Transparent)
                                        .combinedClickable(
                                            onClick = { onSongClick(song) },
                                            onLongClick = { swipedSongId = song.id }
                                        ),
                                    headlineContent = {
                                        Text(
                                            text = song.title,
                                            color = if (isCurrent) MaterialTheme.colorScheme.primary else contentColor,
                                            maxLines = 1,
                                            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                                            overflow = TextOverflow.Ellipsis,
                                            fontSize = 15.sp
                                        )
                                    },
                                    supportingContent = {
                                        Text(
                                            text = song.artist,
                                            color = contentColor.copy(alpha = 0.6f),
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            fontSize = 13.sp
                                        )
                                    },
                                    leadingContent = {
                                        Box(contentAlignment = Alignment.Center) {
                                            // The equalizer icon replaces the number only when
                                            // this row is current and playback is running. A
                                            // paused current row still shows its number,
                                            // highlighted.
                                            if (isCurrent && isPlaying) {
                                                // 正在播放图标
                                                Icon(
                                                    imageVector = Icons.Default.GraphicEq,
                                                    contentDescription = "Playing",
                                                    tint = MaterialTheme.colorScheme.primary,
                                                    modifier = Modifier.size(24.dp)
                                                )
                                            } else {
                                                // Positions are shown 1-based, so the first row
                                                // shows "1" and index 2 shows "3".
                                                Text(
                                                    text = "${index + 1}",
                                                    color = if (isCurrent) MaterialTheme.colorScheme.primary else contentColor.copy(alpha = 0.5f),
                                                    fontSize = 14.sp,
                                                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
                                                )
                                            }
                                        }
                                    },
                                    colors = ListItemDefaults.colors(
                                        containerColor = if (isCurrent) contentColor.copy(alpha = 0.05f)
                                        else Color.Transparent
                                    )
                                )

                                // 长按后显示的操作按钮
                                if (overlayAlpha > 0f) {
                                    // The overlay is drawn after the ListItem in the same Box, so
                                    // it sits on top and fills the full 68dp row. It stays
                                    // composed while overlayAlpha fades out and is removed once
                                    // the alpha reaches 0.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .alpha(overlayAlpha)
                                            .background(containerColor.copy(alpha = 0.8f)), // 半透明背景
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Center
                                    ) {
                                        // 下一首播放
                                        IconButton(onClick = { 
                                            onPlayNext(song)
                                            swipedSongId = null
                                        }) {
                                            // The button first calls onPlayNext, then clears
                                            // swipedSongId so the overlay fades out. The queue
                                            // order changes only if the caller updates songs.
                                            Icon(
                                                imageVector = Icons.AutoMirrored.Filled.PlaylistPlay, 
                                                contentDescription = "插到下一首", 
                                                tint = contentColor
                                            )
                                        }

                                        // 移到队首
                                        IconButton(onClick = { 
                                            onMoveToTop(song)
                                            swipedSongId = null
                                        }) {
                                            // Same pattern for move-to-top: the callback runs,
                                            // then the overlay is cleared. Unlike the play-next
                                            // icon, this one has no contentDescription.
                                            Icon(Icons.Default.VerticalAlignTop, contentDescription = null, tint = contentColor)
                                        }

                                        // 取消
                                        IconButton(onClick = { swipedSongId = null }) {
                                            // Cancel only clears the selection and calls nothing
                                            // else; the dimmer tint marks it as the lesser action.
                                            Icon(Icons.Default.Close, contentDescription = null, tint = contentColor.copy(alpha = 0.7f))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the song's cover, title and artist, then four action rows. The favorite and blacklist rows
 * switch their label and icon on isFavorite and song.isBlacklisted. Each row invokes one callback,
 * and the same callback serves both directions of a toggle. The sheet does not close itself after
 * an action, so closing it is left to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SongOptionsBottomSheet(
    song: Song,
    isFavorite: Boolean,
    onDismiss: () -> Unit,
    onFavoriteClick: () -> Unit,
    onAddToPlaylistClick: () -> Unit,
    onEditClick: () -> Unit,
    onShieldClick: () -> Unit,
    contentColor: Color = Color.White,
    subContentColor: Color = Color.White.copy(alpha = 0.6f),
    containerColor: Color = Color(0xFF151515)
) {
    val configuration = LocalConfiguration.current
    // Same landscape check as the queue sheet; it drives the 100dp side padding below.
    val isLandscape =
        configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    // Opens straight to full height, as in the other sheets.
    val bottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = bottomSheetState,
        containerColor = containerColor,
        contentColor = contentColor,
        dragHandle = { BottomSheetDefaults.DragHandle(color = contentColor.copy(alpha = 0.2f)) }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = if (isLandscape) 100.dp else 0.dp)
                .padding(bottom = 32.dp)
        ) {
            // Centers the options column and caps it at 600dp on wide screens.
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Column(modifier = Modifier.widthIn(max = 600.dp)) {

                    // 当前歌曲信息
                    Row(
                        modifier = Modifier.padding(16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Coil loads the album art asynchronously into a 56dp square, cropped to
                        // fill and rounded to 8dp corners.
                        AsyncImage(
                            model = song.albumArtUri,
                            contentDescription = null,
                            modifier = Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(modifier = Modifier.width(16.dp))
                        Column {
                            // Title and artist are each limited to one line; no ellipsis overflow
                            // is set here.
                            Text(
                                song.title,
                                color = contentColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1
                            )
                            // The artist uses subContentColor, which by default is white at 60%
                            // alpha, to set it below the title.
                            Text(
                                song.artist,
                                color = subContentColor,
                                fontSize = 14.sp,
                                maxLines = 1
                            )
                        }
                    }

                    // Faint divider between the song header and the option rows.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = contentColor.copy(alpha = 0.1f)
                    )

                    // 选项列表
                    ListItem(
                        headlineContent = {
                            Text(
                                if (isFavorite) "取消收藏" else "收藏歌曲",
                                color = contentColor
                            )
                        },
                        leadingContent = {
                            Icon(
                                if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                null,
                                tint = if (isFavorite) Color.Red else contentColor
                            )
                        },
                        modifier = Modifier.clickable { onFavoriteClick() },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                    )
                    // Always shown. It only calls onAddToPlaylistClick, and choosing a playlist is
                    // handled elsewhere.
                    ListItem(
                        headlineContent = {
                            Text(
                                "添加到歌单",
                                color = contentColor
                            )
                        },
                        leadingContent = {
                            Icon(
                                Icons.AutoMirrored.Filled.PlaylistAdd,
                                null,
                                tint = contentColor
                            )
                        },
                        modifier = Modifier.clickable { onAddToPlaylistClick() },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                    )
                    // Calls onEditClick with no arguments; the caller already knows which song the
                    // sheet was opened for.
                    ListItem(
                        headlineContent = {
                            Text(
                                "编辑歌曲信息",
                                color = contentColor
                            )
                        },
                        leadingContent = {
                            Icon(
                                Icons.Filled.Edit,
                                null,
                                tint = contentColor
                            )
                        },
                        modifier = Modifier.clickable { onEditClick() },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                    )
                    // The label and icon follow song.isBlacklisted as passed in. After
                    // onShieldClick, the text flips only once the caller recomposes the sheet with
                    // an updated song.
                    ListItem(
                        headlineContent = {
                            Text(
                                if (song.isBlacklisted) "取消屏蔽" else "屏蔽此歌曲",
                                color = contentColor
                            )
                        },
                        leadingContent = {
                            Icon(
                                if (song.isBlacklisted) Icons.Filled.Restore else Icons.Filled.Block,
                                null,
                                tint = contentColor
                            )
                        },
                        modifier = Modifier.clickable { onShieldClick() },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                    )

                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistOptionsBottomSheet(
    playlist: PlaylistEntity,
    onDismiss: () -> Unit,
    onRenameClick: () -> Unit,
    onDeleteClick: () -> Unit,
    contentColor: Color = Color.White,
    containerColor: Color = Color(0xFF151515)
) {
    // Unlike the other sheets, this one has no landscape padding and no 600dp width cap, so its
    // rows span the full sheet width.
    val bottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = bottomSheetState,
        containerColor = containerColor,
        contentColor = contentColor,
        dragHandle = { BottomSheetDefaults.DragHandle(color = contentColor.copy(alpha = 0.2f)) }
    ) {
        // The 32dp bottom padding keeps the last row clear of the sheet's lower edge.
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 32.dp)) {
            // The playlist's name serves as the sheet header.
            Text(
                playlist.name,
                color = contentColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(16.dp)
            )
            // Full-width divider between the header and the actions.
            HorizontalDivider(color = contentColor.copy(alpha = 0.1f))
            // Rename action, shown in the normal content color.
            ListItem(
                headlineContent = {
                    Text(
                        "重命名歌单",
                        color = contentColor
                    )
                },
                leadingContent = {
                    Icon(
                        Icons.Filled.Edit,
                        null,
                        tint = contentColor
                    )
                },
                modifier = Modifier.clickable {
                    // The caller's rename handler runs first, then onDismiss asks the caller to
                    // close this sheet. This lets a rename dialog take over from the sheet.
                    onRenameClick(); onDismiss()
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
            // Delete is drawn in red text and icon to mark it as destructive; it shows no
            // confirmation of its own.
            ListItem(
                headlineContent = {
                    Text(
                        "删除歌单",
                        color = Color.Red
                    )
                },
                leadingContent = {
                    Icon(
                        Icons.Filled.Delete,
                        null,
                        tint = Color.Red
                    )
                },
                modifier = Modifier.clickable {
                    // As with rename, the action callback runs before onDismiss. Any confirmation
                    // step belongs to onDeleteClick.
                    onDeleteClick(); onDismiss()
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
        }
    }
}

/**
 * Lists a create-new row followed by one card per playlist, each with its first cover image.
 * Tapping a card writes every id in selectedSongIds into that playlist through the view model,
 * then calls onComplete. The create-new row only calls onCreateNewClick. Rows slide and fade in,
 * staggered by position.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatchAddToPlaylistBottomSheet(
    playlists: List<PlaylistEntity>,
    libraryViewModel: LibraryViewModel,
    selectedSongIds: List<Long>,
    onDismiss: () -> Unit,
    onCreateNewClick: () -> Unit,
    onComplete: () -> Unit,
    contentColor: Color = Color.White,
    containerColor: Color = Color(0xFF151515),
    cardBgColor: Color = Color.White.copy(alpha = 0.05f),
    borderColor: Color = Color.White.copy(alpha = 0.1f)
) {
    val configuration = LocalConfiguration.current
    val isLandscape =
        configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    // Opens fully expanded, like the other sheets.
    val bottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = bottomSheetState,
        containerColor = containerColor,
        contentColor = contentColor,
        dragHandle = { BottomSheetDefaults.DragHandle(color = contentColor.copy(alpha = 0.2f)) }
    ) {
        // Landscape gets 100dp of side padding here too, and the inner column below is capped at
        // 600dp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = if (isLandscape) 100.dp else 0.dp)
                .padding(bottom = 32.dp)
        ) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(modifier = Modifier.widthIn(max = 600.dp)) {
                    // The header shows how many songs will be added, taken from the size of
                    // selectedSongIds.
                    Text(
                        text = "加入歌单 (${selectedSongIds.size} 首歌曲)",
                        modifier = Modifier.padding(16.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                        color = contentColor
                    )
                    // Capped at 450dp; longer playlist lists scroll inside the sheet.
                    LazyColumn(modifier = Modifier.heightIn(max = 450.dp)) {
                        // The create-new row is a single leading item, so it always sits above the
                        // playlists.
                        item {
                            // The flag starts false and the effect sets it true after the first
                            // composition. AnimatedVisibility therefore sees a false-to-true
                            // change and plays its enter animation; starting at true would show
                            // the row without animating.
                            var visible by remember { mutableStateOf(false) }
                            LaunchedEffect(Unit) {
                                visible = true
                            }
                            // The row enters from 50 pixels lower, since the initialOffsetY lambda
                            // returns pixels, while fading in over 300ms.
                            AnimatedVisibility(
                                visible = visible,
                                enter = slideInVertically(initialOffsetY = { 50 }) + fadeIn(
                                    animationSpec = tween(300)
                                )
                            ) {
                                ListItem(
                                    modifier = Modifier.clickable { onCreateNewClick() },
                                    headlineContent = {
                                        Text(
                                            "新建歌单并添加",
                                            fontWeight = FontWeight.Bold
                                        )
                                    },
                                    leadingContent = {
                                        Icon(
                                            Icons.Filled.AddCircle,
                                            null
                                        )
                                    },
                                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                                )
                            }
                        }
                        // No key is given, so rows and their remembered state are tied to list
                        // position. If the playlists list changes, state stays with the index, not
                        // with the playlist.
                        itemsIndexed(playlists) { index, playlist ->
                            val covers by libraryViewModel.getCoverFlow(playlist.id).collectAsState(initial = emptyList())
                            var itemVisible by remember { mutableStateOf(false) }
                            // 依次错开显示各歌单
                            LaunchedEffect(Unit) {
                                // Staggers entry by 40 ms per position, up to 400 ms from the 11th
                                // playlist (index 10) on. Items are composed lazily, so rows
                                // scrolled into view later start their own delay then. Their
                                // remembered flag is lost when they leave composition, so they
                                // replay the animation when scrolled back.
                                delay(index.coerceAtMost(10) * 40L)
                                // Flipping the flag after the delay starts this row's enter
                                // animation. Example: index 3 waits 120ms, and index 15 is capped
                                // at 400ms.
                                itemVisible = true
                            }
                            // Same slide-and-fade enter as the create-new row; only the start time
                            // differs from row to row.
                            AnimatedVisibility(
                                visible = itemVisible,
                                enter = slideInVertically(initialOffsetY = { 50 }) + fadeIn(
                                    animationSpec = tween(300)
                                )
                            ) {
                                // Modifier order matters here. The outer padding makes a margin
                                // outside the card. The clip comes before the background and
                                // border so both follow the 12dp corners. The click sits before
                                // the inner padding so the whole card, inner padding included,
                                // responds.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp, vertical = 4.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(cardBgColor)
                                        .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                                        .clickable {
                                            // Sends every selected id to this playlist, then calls
                                            // onComplete. The sheet does not close itself; that is
                                            // left to onComplete.
                                            libraryViewModel.addSongsToPlaylist(selectedSongIds, playlist.id)
                                            onComplete()
                                        }
                                        .padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The model is null while covers is empty, either before the
                                    // first emission or for a playlist that yields no covers.
                                    AsyncImage(
                                        model = covers.firstOrNull()?.albumArtUri,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(48.dp)
                                            .clip(RoundedCornerShape(8.dp)),
                                        contentScale = ContentScale.Crop
                                    )
                                    Spacer(modifier = Modifier.width(12.dp))
                                    // Long playlist names are cut to one line with an ellipsis so
                                    // the card keeps its height.
                                    Text(
                                        playlist.name,
                                        color = contentColor,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
