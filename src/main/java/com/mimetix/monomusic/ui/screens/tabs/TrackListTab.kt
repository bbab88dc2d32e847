package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.paging.compose.collectAsLazyPagingItems
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.SongFilter
import com.mimetix.monomusic.ui.ExploreViewModel
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel
import com.mimetix.monomusic.utils.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

@Composable
fun TrackListTab(
    viewModel: MusicViewModel,
    exploreViewModel: ExploreViewModel,
    libraryViewModel: LibraryViewModel,
    playerViewModel: PlayerViewModel,
    currentSong: Song?,
    isPlaying: Boolean,
    isDark: Boolean,
    contentColor: Color,
    subContentColor: Color,
    cardBgColor: Color,
    borderColor: Color,
    themeColors: List<Color>,
    listState: LazyListState,
    coroutineScope: CoroutineScope,
    isSelectionMode: Boolean,
    selectedSongs: List<Long>,
    onSelectionModeChange: (Boolean) -> Unit,
    onMoreClick: (Song) -> Unit,
    onQuickAddToPlaylist: (Song) -> Unit,
    onBatchPlaylistClick: () -> Unit,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    val pagedSongs = libraryViewModel.pagedSongs.collectAsLazyPagingItems()
    val pagedArtists = libraryViewModel.pagedArtists.collectAsLazyPagingItems()
    val pagedAlbums = libraryViewModel.pagedAlbums.collectAsLazyPagingItems()
    
    val filterMode by libraryViewModel.filterMode.collectAsState()
    val currentFolderPath by libraryViewModel.currentFolderPath.collectAsState()
    val currentArtist by libraryViewModel.currentArtist.collectAsState()
    val currentAlbum by libraryViewModel.currentAlbum.collectAsState()
    val allFolders by exploreViewModel.allFolders.collectAsState()
    val searchQuery by libraryViewModel.searchQuery.collectAsState()
    val sortOption by libraryViewModel.sortOption.collectAsState()
    val assetStats by exploreViewModel.assetStats.collectAsState()
    val isGlobalInitialized by viewModel.isInitialized.collectAsState()
    
    val alphabetIndex by libraryViewModel.alphabetIndex.collectAsState()
    val webDavEnabled by SettingsManager.webDavEnabled.collectAsState()
    val subsonicEnabled by SettingsManager.subsonicEnabled.collectAsState()

    // Restores the grid to the index and offset last saved in the view model, so the list reopens
    // where it was left.
    val gridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = libraryViewModel.libraryGridScrollPosition.value.index,
        initialFirstVisibleItemScrollOffset = libraryViewModel.libraryGridScrollPosition.value.offset
    )
    
    // Saves the grid position only after it has stayed unchanged for 500 ms, so a fling writes
    // once rather than on every frame.
    LaunchedEffect(gridState) {
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .debounce(500L)
            .collect { (index, offset) -> libraryViewModel.saveGridScrollPosition(index, offset) }
    }

    // 字母索引键排序，"#" 排在最后
    val sortedAlphabetKeys = remember(alphabetIndex) {
        alphabetIndex.keys.sortedWith { a, b ->
            if (a == "#") 1 else if (b == "#") -1 else a.compareTo(b)
        }
    }

    // Tab positions shift when the cloud tab is shown, so the selected tab is always found by
    // filter rather than by a stored index.
    val tabs = remember(webDavEnabled, subsonicEnabled) {
        val options = mutableListOf(
            SongFilter.ALL to "全部",
            SongFilter.LOCAL to "本地"
        )
        
        // 只要 WebDAV 或 Subsonic 启用了，就显示云端
        if (webDavEnabled || subsonicEnabled) {
            options.add(SongFilter.CLOUD to "云端")
        }
        
        options.add(SongFilter.ARTIST to "歌手")
        options.add(SongFilter.ALBUM to "专辑")
        options.add(SongFilter.FAVORITE to "收藏")
        options.add(SongFilter.HIGH_QUALITY to "高品质")
        options.add(SongFilter.FOLDER to "文件夹")
        options
    }

    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
    val isLandscape = configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    val context = androidx.compose.ui.platform.LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(end = if (isLandscape) 80.dp else 0.dp), // 横屏下留出右边距
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ScrollableTabRow(
            selectedTabIndex = tabs.indexOfFirst { it.first == filterMode }.coerceAtLeast(0),
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
            containerColor = Color.Transparent,
            edgePadding = 16.dp,
            indicator = {},
            divider = {}
        ) {
            tabs.forEachIndexed { index, pair ->
                Tab(selected = index == tabs.indexOfFirst { it.first == filterMode }, onClick = { libraryViewModel.setFilterMode(pair.first) }, text = { Text(pair.second) }, selectedContentColor = contentColor)
            }
        }

        Box(modifier = Modifier.weight(1f)) {
            // Shows only a spinner until the view model reports initialization, so the grid is
            // never built before that.
            if (!isGlobalInitialized) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(36.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f), strokeWidth = 3.dp)
                }
            } else {
                val isCarouselVisible = (filterMode == SongFilter.ARTIST && currentArtist == null) || (filterMode == SongFilter.ALBUM && currentAlbum == null)
                // The carousel layouts use two leading items, while the song layouts use three.
                // This count must match the items the grid content emits before the first song.
                val headerCount = if (isCarouselVisible) 2 else 3
                
                // Landscape doubles the width. Carousels use 4 columns instead of 3, and song
                // lists use 2 instead of 1.
                val gridCells = if (isLandscape) {
                    if (isCarouselVisible) GridCells.Fixed(4) else GridCells.Fixed(2)
                } else {
                    if (isCarouselVisible) GridCells.Fixed(3) else GridCells.Fixed(1)
                }

                LazyVerticalGrid(
                    columns = gridCells,
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp),
                    content = trackListGridContent(
                        isCarouselVisible, pagedArtists, pagedAlbums, pagedSongs,
                        viewModel, cardBgColor, borderColor, subContentColor,
                        filterMode, currentFolderPath, allFolders, contentColor,
                        libraryViewModel, currentArtist, currentAlbum, searchQuery,
                        assetStats, isDark, sortOption, currentSong,
                        isSelectionMode, sharedTransitionScope, selectedSongs,
                        onSelectionModeChange, onMoreClick, context, isPlaying,
                        onQuickAddToPlaylist, playerViewModel
                    )
                )

                // “回到当前播放”浮动按钮
                val cachedSongs by libraryViewModel.cachedFilteredSongs.collectAsState()
                // Returns -1 when nothing is playing or the playing song is not in the current
                // filtered list. Keying on both the song id and the list recomputes it when either
                // one changes.
                val currentIndex by remember(currentSong?.id, cachedSongs) {
                    derivedStateOf {
                        if (currentSong == null) -1
                        else cachedSongs.indexOfFirst { it.id == currentSong.id }
                    }
                }
                
                // Song rows come after the header items counted by headerCount, so a song's grid
                // index is its list index plus that count. For example, with 3 headers and
                // currentIndex 5, the target is grid item 8. The value is -1 when there is nothing
                // to scroll to.
                val targetScrollIndex = if (currentIndex >= 0) headerCount + currentIndex else -1
                
                // 检查目标是否在屏幕可视范围内
                val isTargetVisible by remember(gridState, targetScrollIndex) {
                    // Reads the grid's layout info, so this re-evaluates on every scroll. A target
                    // scrolled just off screen makes it false.
                    derivedStateOf {
                        targetScrollIndex in gridState.layoutInfo.visibleItemsInfo.map { it.index }
                    }
                }

                // The button appears only on song lists (not the artist or album carousels),
                // outside selection mode, when the playing song is in the list but not on screen.
                val showScrollToCurrentFab = pagedSongs.itemCount > 0 && !isCarouselVisible && !isSelectionMode && targetScrollIndex >= 0 && !isTargetVisible

                androidx.compose.animation.AnimatedVisibility(
                    visible = showScrollToCurrentFab,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = if (isLandscape) 96.dp else 16.dp, bottom = 96.dp),
                    enter = fadeIn() + scaleIn(),
                    exit = fadeOut() + scaleOut()
                ) {
                    SmallFloatingActionButton(
                        onClick = {
                            if (targetScrollIndex >= 0) {
                                // Jumps straight to the item without animation.
                                coroutineScope.launch { gridState.scrollToItem(targetScrollIndex) }
                            }
                        },
                        containerColor = if (isDark) Color(0xFF2A2A2A) else Color.White,
                        contentColor = MaterialTheme.colorScheme.primary
                    ) {
                        Text("当前")
                    }
                }
            }
        }
    }
}
