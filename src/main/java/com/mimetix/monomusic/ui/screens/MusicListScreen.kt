package com.mimetix.monomusic.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.db.PlaylistEntity
import com.mimetix.monomusic.ui.ExploreViewModel
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel
import com.mimetix.monomusic.ui.components.EditMetadataDialog
import com.mimetix.monomusic.ui.screens.tabs.PlaylistTab
import com.mimetix.monomusic.ui.screens.tabs.TrackListTab
import kotlinx.coroutines.launch

private typealias Texts = MusicListScreenTexts

/**
 * The Library destination: a search field, the tracks and playlists tabs, the selection bar, and
 * the song / playlist sheets and dialogs the tabs open.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun MusicListScreen(musicViewModel: MusicViewModel, libraryViewModel: LibraryViewModel) {
    // The activity's Hilt factory builds these, so they are the instances other screens share.
    // Inside the NavHost the default owner is the back stack entry, whose factory is not Hilt's.
    val exploreViewModel: ExploreViewModel = viewModel(LocalContext.current as androidx.activity.ComponentActivity)
    val playerViewModel: PlayerViewModel = viewModel(LocalContext.current as androidx.activity.ComponentActivity)
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    val isDark = isSystemInDarkTheme()
    val contentColor = MaterialTheme.colorScheme.onBackground
    val subContentColor = contentColor.copy(alpha = 0.6f)
    val cardBgColor = contentColor.copy(alpha = 0.05f)
    val borderColor = contentColor.copy(alpha = 0.1f)
    val sheetColor = if (isDark) Color(0xFF151515) else Color.White
    val themeColors = listOf(MaterialTheme.colorScheme.primary)

    val currentSong by playerViewModel.currentSong.collectAsState()
    val isPlaying by playerViewModel.isPlaying.collectAsState()
    val playlists by libraryViewModel.playlists.collectAsState()
    val searchQuery by libraryViewModel.searchQuery.collectAsState()

    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    val isSelectionModeState = remember { mutableStateOf(false) }
    var isSelectionMode by isSelectionModeState
    val selectedSongs = remember { mutableStateListOf<Long>() }

    var optionsSong by remember { mutableStateOf<Song?>(null) }
    var editSong by remember { mutableStateOf<Song?>(null) }
    // Songs waiting for a playlist: one song from its row, or the whole selection.
    val songsToProcessForPlaylistState = remember { mutableStateOf<List<Long>?>(null) }
    var showBatchAddSheet by remember { mutableStateOf(false) }
    val showCreatePlaylistAndAddBatchState = remember { mutableStateOf(false) }
    var showCreatePlaylistAndAddBatch by showCreatePlaylistAndAddBatchState
    var showCreatePlaylist by remember { mutableStateOf(false) }
    var playlistToManage by remember { mutableStateOf<PlaylistEntity?>(null) }
    var playlistToRename by remember { mutableStateOf<PlaylistEntity?>(null) }
    var playlistToDelete by remember { mutableStateOf<PlaylistEntity?>(null) }
    val playlistNameState = remember { mutableStateOf("") }
    var playlistName by playlistNameState

    // Write requests for media store files (metadata edits) are launched as system dialogs.
    val intentSenderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { }
    LaunchedEffect(Unit) {
        musicViewModel.pendingWriteRequest.collect(MusicListIntentSenderCollector(intentSenderLauncher))
    }

    fun exitSelection() {
        isSelectionMode = false
        selectedSongs.clear()
    }
    BackHandler(enabled = isSelectionMode) { exitSelection() }

    Column(modifier = Modifier.fillMaxSize()) {
        if (isSelectionMode) {
            // Selection bar: count, favourite, blacklist, close.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { exitSelection() }) { Icon(Icons.Default.Close, null, tint = contentColor) }
                Text("已选 ${selectedSongs.size} 首", color = contentColor, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = {
                    libraryViewModel.favoriteSongs(selectedSongs.toList())
                    Toast.makeText(context, "已收藏", Toast.LENGTH_SHORT).show()
                    exitSelection()
                }) { Icon(Icons.Default.Favorite, "收藏", tint = Color(0xFFFF4D4D)) }
                IconButton(onClick = {
                    libraryViewModel.blacklistSongs(selectedSongs.toList())
                    Toast.makeText(context, "已屏蔽", Toast.LENGTH_SHORT).show()
                    exitSelection()
                }, content = Texts.`lambda$1881702794`)
            }
        } else {
            TextField(
                value = searchQuery,
                onValueChange = { libraryViewModel.onSearchQueryChange(it) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("搜索歌曲、歌手、专辑", fontSize = 14.sp) },
                leadingIcon = { Icon(Icons.Default.Search, null, tint = subContentColor) },
                trailingIcon = {
                    if (searchQuery.isNotEmpty()) {
                        IconButton(onClick = { libraryViewModel.onSearchQueryChange("") }) {
                            Icon(Icons.Default.Clear, null, tint = subContentColor)
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = cardBgColor,
                    unfocusedContainerColor = cardBgColor,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            TabRow(
                selectedTabIndex = selectedTab,
                modifier = Modifier.weight(1f),
                containerColor = Color.Transparent,
                contentColor = contentColor
            ) {
                Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text("歌曲") })
                Tab(selected = selectedTab == 1, onClick = { exitSelection(); selectedTab = 1 }, text = { Text("歌单") })
            }
            if (selectedTab == 1) {
                IconButton(onClick = { playlistName = ""; showCreatePlaylist = true }) {
                    Icon(Icons.Default.Add, "新建歌单", tint = contentColor)
                }
            }
        }

        Box(modifier = Modifier.weight(1f)) {
            SharedTransitionLayout {
                AnimatedContent(
                    targetState = selectedTab,
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "library_tabs"
                ) { tab ->
                    if (tab == 0) {
                        TrackListTab(
                            viewModel = musicViewModel,
                            exploreViewModel = exploreViewModel,
                            libraryViewModel = libraryViewModel,
                            playerViewModel = playerViewModel,
                            currentSong = currentSong,
                            isPlaying = isPlaying,
                            isDark = isDark,
                            contentColor = contentColor,
                            subContentColor = subContentColor,
                            cardBgColor = cardBgColor,
                            borderColor = borderColor,
                            themeColors = themeColors,
                            listState = rememberLazyListState(),
                            coroutineScope = coroutineScope,
                            isSelectionMode = isSelectionMode,
                            selectedSongs = selectedSongs,
                            onSelectionModeChange = { isSelectionMode = it },
                            onMoreClick = { optionsSong = it },
                            onQuickAddToPlaylist = { song ->
                                songsToProcessForPlaylistState.value = listOf(song.id)
                                showBatchAddSheet = true
                            },
                            onBatchPlaylistClick = {
                                songsToProcessForPlaylistState.value = selectedSongs.toList()
                                showBatchAddSheet = true
                            },
                            sharedTransitionScope = this@SharedTransitionLayout,
                            animatedVisibilityScope = this@AnimatedContent
                        )
                    } else {
                        PlaylistTab(
                            viewModel = musicViewModel,
                            libraryViewModel = libraryViewModel,
                            playerViewModel = playerViewModel,
                            playlists = playlists,
                            currentSong = currentSong,
                            isPlaying = isPlaying,
                            contentColor = contentColor,
                            subContentColor = subContentColor,
                            cardBgColor = cardBgColor,
                            borderColor = borderColor,
                            onPlaylistManage = { playlistToManage = it },
                            sharedTransitionScope = this@SharedTransitionLayout,
                            animatedVisibilityScope = this@AnimatedContent
                        )
                    }
                }
            }
        }
    }

    optionsSong?.let { song ->
        SongOptionsBottomSheet(
            song = song,
            isFavorite = song.isFavorite,
            onDismiss = { optionsSong = null },
            onFavoriteClick = {
                playerViewModel.toggleFavorite(song)
                optionsSong = null
            },
            onAddToPlaylistClick = {
                songsToProcessForPlaylistState.value = listOf(song.id)
                showBatchAddSheet = true
                optionsSong = null
            },
            onEditClick = {
                editSong = song
                optionsSong = null
            },
            onShieldClick = {
                if (song.isBlacklisted) {
                    libraryViewModel.restoreSongsFromBlacklist(listOf(song.id))
                    Toast.makeText(context, "已取消屏蔽", Toast.LENGTH_SHORT).show()
                } else {
                    libraryViewModel.blacklistSongs(listOf(song.id))
                    Toast.makeText(context, "已屏蔽", Toast.LENGTH_SHORT).show()
                }
                optionsSong = null
            },
            contentColor = contentColor,
            subContentColor = subContentColor,
            containerColor = sheetColor
        )
    }

    editSong?.let { song ->
        EditMetadataDialog(
            song = song,
            onDismiss = { editSong = null },
            onSave = { title, artist, album, coverUri, lyrics, lyricsUri, lyricOffset ->
                musicViewModel.updateSongMetadata(song, title, artist, album, coverUri, lyrics, lyricsUri)
                if (lyricOffset != song.lyricOffset) libraryViewModel.updateLyricOffset(song.id, lyricOffset)
                editSong = null
            },
            isSystemInDarkTheme = isDark
        )
    }

    val songsToProcess = songsToProcessForPlaylistState.value
    if (showBatchAddSheet && songsToProcess != null) {
        BatchAddToPlaylistBottomSheet(
            playlists = playlists,
            libraryViewModel = libraryViewModel,
            selectedSongIds = songsToProcess,
            onDismiss = {
                showBatchAddSheet = false
                songsToProcessForPlaylistState.value = null
            },
            onCreateNewClick = {
                showBatchAddSheet = false
                playlistName = ""
                showCreatePlaylistAndAddBatch = true
            },
            onComplete = {
                showBatchAddSheet = false
                songsToProcessForPlaylistState.value = null
                Toast.makeText(context, "已加入歌单", Toast.LENGTH_SHORT).show()
                exitSelection()
            },
            contentColor = contentColor,
            containerColor = sheetColor,
            cardBgColor = cardBgColor,
            borderColor = borderColor
        )
    }

    if (showCreatePlaylistAndAddBatch) {
        AlertDialog(
            onDismissRequest = {
                showCreatePlaylistAndAddBatch = false
                songsToProcessForPlaylistState.value = null
            },
            title = Texts.`lambda$763651067`,
            text = {
                OutlinedTextField(value = playlistName, onValueChange = { playlistName = it }, label = Texts.`lambda$1064778551`, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (playlistName.isNotBlank()) {
                            coroutineScope.launch {
                                createPlaylistAndAddSelectedSongs(
                                    libraryViewModel, selectedSongs, playlistNameState,
                                    songsToProcessForPlaylistState, showCreatePlaylistAndAddBatchState, isSelectionModeState
                                )
                            }
                        }
                    },
                    content = Texts.`lambda$2078737204`
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showCreatePlaylistAndAddBatch = false
                        songsToProcessForPlaylistState.value = null
                    },
                    content = Texts.`lambda$-2093957380`
                )
            }
        )
    }

    if (showCreatePlaylist) {
        AlertDialog(
            onDismissRequest = { showCreatePlaylist = false },
            title = Texts.`lambda$-1303729087`,
            text = {
                OutlinedTextField(value = playlistName, onValueChange = { playlistName = it }, label = Texts.`lambda$-1002601603`, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (playlistName.isNotBlank()) {
                            libraryViewModel.createPlaylist(playlistName.trim())
                            showCreatePlaylist = false
                        }
                    },
                    content = Texts.`lambda$11357050`
                )
            },
            dismissButton = {
                TextButton(onClick = { showCreatePlaylist = false }, content = Texts.`lambda$-1892522836`)
            }
        )
    }

    playlistToManage?.let { playlist ->
        PlaylistOptionsBottomSheet(
            playlist = playlist,
            onDismiss = { playlistToManage = null },
            onRenameClick = {
                playlistName = playlist.name
                playlistToRename = playlist
            },
            onDeleteClick = { playlistToDelete = playlist },
            contentColor = contentColor,
            containerColor = sheetColor
        )
    }

    playlistToRename?.let { playlist ->
        AlertDialog(
            onDismissRequest = { playlistToRename = null },
            title = Texts.`lambda$-2016910953`,
            text = {
                OutlinedTextField(value = playlistName, onValueChange = { playlistName = it }, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (playlistName.isNotBlank()) {
                            libraryViewModel.renamePlaylist(playlist.id, playlistName.trim())
                            playlistToRename = null
                        }
                    },
                    content = Texts.`lambda$979538878`
                )
            },
            dismissButton = {
                TextButton(onClick = { playlistToRename = null }, content = Texts.`lambda$1966631164`)
            }
        )
    }

    playlistToDelete?.let { playlist ->
        AlertDialog(
            onDismissRequest = { playlistToDelete = null },
            title = Texts.`lambda$212976280`,
            text = { Text("确定删除歌单「${playlist.name}」？歌曲文件不会被删除。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        libraryViewModel.deletePlaylist(playlist.id)
                        playlistToDelete = null
                    },
                    content = Texts.`lambda$-1085541185`
                )
            },
            dismissButton = {
                TextButton(onClick = { playlistToDelete = null }, content = Texts.`lambda$-98448899`)
            }
        )
    }
}
