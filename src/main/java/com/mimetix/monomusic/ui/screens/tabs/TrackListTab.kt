/*
 * Shows the music library as one lazy grid under a row of filter tabs and a sort menu, with
 * overlay buttons and a letter strip on top. TrackListTab collects the view models' state flows,
 * builds the tab list and passes everything to trackListGridContent. That builder emits a
 * sync-progress row first, then either folder, artist or album cards, or a header row, a controls
 * row and the paged songs. Song rows sit after a fixed header count, so the locate button and the
 * letter strip add that count to a song position before scrolling the shared grid state. Song taps
 * and long presses go through onSongRowClick and onSongLongPress, which edit the caller's
 * selectedSongs list to enter, grow and leave selection mode, while SodaAlphabetIndexer turns
 * vertical drags into letter picks that onLetterSelected throttles into grid scrolls.
 */
package com.mimetix.monomusic.ui.screens.tabs

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import com.mimetix.monomusic.data.AssetStats
import com.mimetix.monomusic.data.Folder
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.SongFilter
import com.mimetix.monomusic.data.SortOption
import com.mimetix.monomusic.data.db.AlbumAggregate
import com.mimetix.monomusic.data.db.ArtistAggregate
import com.mimetix.monomusic.ui.ExploreViewModel
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.MusicUiState
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel
import com.mimetix.monomusic.ui.components.AlbumGridItem
import com.mimetix.monomusic.ui.components.ArtistGridItem
import com.mimetix.monomusic.ui.components.AssetStatsCard
import com.mimetix.monomusic.ui.components.FolderItem
import com.mimetix.monomusic.ui.components.HorizontalSwipeBox
import com.mimetix.monomusic.ui.components.SongItem
import com.mimetix.monomusic.utils.SettingsManager
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

/**
 * Library tab root: reads library, explore, player and settings state, lays out the tab row with
 * the sort button, and below it either a spinner or the grid with its overlays; landscape adds an
 * 80 dp right margin and more grid columns.
 */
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
    selectedSongs: MutableList<Long>,
    onSelectionModeChange: (Boolean) -> Unit,
    onMoreClick: (Song) -> Unit,
    onQuickAddToPlaylist: (Song) -> Unit,
    onBatchPlaylistClick: () -> Unit,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    // Each paged flow becomes LazyPagingItems whose itemCount and index access drive the grid
    // items; only songs, artists or albums are shown at once, depending on the filter branch.
    val pagedSongs = libraryViewModel.pagedSongs.collectAsLazyPagingItems()
    val pagedArtists = libraryViewModel.pagedArtists.collectAsLazyPagingItems()
    val pagedAlbums = libraryViewModel.pagedAlbums.collectAsLazyPagingItems()
    
    // The filter and sort values are also kept as State objects, so FilterChips, SortLabel and
    // SortMenuItems can read value themselves and recompose when it changes.
    val filterModeState = libraryViewModel.filterMode.collectAsState()
    val filterMode by filterModeState
    val currentFolderPath by libraryViewModel.currentFolderPath.collectAsState()
    val currentArtist by libraryViewModel.currentArtist.collectAsState()
    val currentAlbum by libraryViewModel.currentAlbum.collectAsState()
    val allFolders by exploreViewModel.allFolders.collectAsState()
    val searchQuery by libraryViewModel.searchQuery.collectAsState()
    val sortOptionState = libraryViewModel.sortOption.collectAsState()
    val sortOption by sortOptionState
    val assetStats by exploreViewModel.assetStats.collectAsState()
    // Until this flag turns true the content area shows only a spinner and no grid.
    val isGlobalInitialized by viewModel.isInitialized.collectAsState()
    
    // alphabetIndex maps a letter key to a song position; the State object is kept so that
    // letterGridIndex can read it inside derivedStateOf.
    val alphabetIndexState = libraryViewModel.alphabetIndex.collectAsState()
    val alphabetIndex by alphabetIndexState
    val webDavEnabled by SettingsManager.webDavEnabled.collectAsState()
    val subsonicEnabled by SettingsManager.subsonicEnabled.collectAsState()

    // The saved index and offset are read once, when the state is first remembered; later writes
    // to libraryGridScrollPosition do not move a grid that already exists.
    val gridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = libraryViewModel.libraryGridScrollPosition.value.index,
        initialFirstVisibleItemScrollOffset = libraryViewModel.libraryGridScrollPosition.value.offset
    )
    
    // Each scroll step emits an (index, offset) pair; debounce(500L) forwards a pair only after
    // 500 ms with no newer one, so a fling hands a single resting position to
    // ScrollPositionCollector instead of every frame.
    LaunchedEffect(gridState) {
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .debounce(500L)
            .collect(ScrollPositionCollector(libraryViewModel))
    }

    // 字母索引键排序，"#" 排在最后
    val sortedAlphabetKeys = remember(alphabetIndex) {
        // The comparator puts "#" after every other key and orders the rest with String.compareTo;
        // for example keys B, #, A become A, B, #.
        alphabetIndex.keys.sortedWith { a, b ->
            if (a == "#") 1 else if (b == "#") -1 else a.compareTo(b)
        }
    }

    // Rebuilt only when one of the two cloud flags changes; with both off the list holds seven
    // filters, with either on CLOUD is inserted third and there are eight.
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

    // isLandscape decides the right margin, the grid column count and the locate button's end
    // padding.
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
        Row(verticalAlignment = Alignment.CenterVertically) {
            // If filterMode is not in tabs, for example CLOUD after both cloud sources were
            // switched off, indexOfFirst gives -1 and coerceAtLeast(0) marks the first tab while
            // the view model's filter stays unchanged.
            ScrollableTabRow(
                selectedTabIndex = tabs.indexOfFirst { it.first == filterMode }.coerceAtLeast(0),
                modifier = Modifier.weight(1f).padding(top = 12.dp, bottom = 4.dp),
                containerColor = Color.Transparent,
                edgePadding = 16.dp,
                indicator = {},
                divider = {}
            ) {
                FilterChips(tabs, libraryViewModel, contentColor, filterModeState)
            }
            // Sort button with its dropdown menu
            val sortMenuExpanded = remember { mutableStateOf(false) }
            // Wrapping the label and the DropdownMenu in one Box anchors the menu to the sort
            // label.
            Box(modifier = Modifier.padding(end = 8.dp, top = 8.dp)) {
                // isMenuOpen is the extension property declared lower in this file and only
                // forwards to value.
                Surface(
                    onClick = { sortMenuExpanded.isMenuOpen = true },
                    shape = RoundedCornerShape(16.dp),
                    color = Color.Transparent
                ) {
                    SortLabel(contentColor, sortOptionState)
                }
                DropdownMenu(
                    expanded = sortMenuExpanded.isMenuOpen,
                    onDismissRequest = { sortMenuExpanded.isMenuOpen = false },
                    shape = RoundedCornerShape(16.dp),
                    containerColor = if (isDark) Color(0xFF252525) else Color.White
                ) {
                    SortMenuItems(libraryViewModel, sortOptionState, contentColor, sortMenuExpanded)
                }
            }
        }

        // weight(1f) gives the content area all height left under the tab row, so the overlays
        // aligned to its bottom sit above the grid's own 100 dp bottom padding.
        Box(modifier = Modifier.weight(1f)) {
            if (!isGlobalInitialized) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(36.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f), strokeWidth = 3.dp)
                }
            } else {
                // The carousel case is the artist or album overview with nothing opened; it
                // switches the grid to several card columns and hides the locate button and the
                // letter strip.
                val isCarouselVisible = (filterMode == SongFilter.ARTIST && currentArtist == null) || (filterMode == SongFilter.ALBUM && currentAlbum == null)
                // headerCount is the offset added to a song position to get its grid index; when
                // songs are loaded, the sync row, the stats-or-back row and the controls row come
                // before them, which is three.
                val headerCount = if (isCarouselVisible) 2 else 3
                
                // Landscape shows four card columns or two song columns, portrait three card
                // columns or a single song column.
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
                // Position of the playing song in cachedFilteredSongs, or -1 when nothing plays or
                // the song is not in that list; the remember keys rebuild the derived state when
                // the id or the list changes.
                val currentIndex by remember(currentSong?.id, cachedSongs) {
                    derivedStateOf {
                        if (currentSong == null) -1
                        else cachedSongs.indexOfFirst { it.id == currentSong.id }
                    }
                }
                
                // For example, with headerCount 3 and the playing song at position 10, the target
                // is grid item 13; -1 stays -1.
                val targetScrollIndex = if (currentIndex >= 0) headerCount + currentIndex else -1
                
                // 检查目标是否在屏幕可视范围内
                val isTargetVisible by remember(gridState, targetScrollIndex) {
                    // layoutInfo is read inside derivedStateOf, so the flag changes as the grid
                    // scrolls and recomposition happens only when it flips.
                    derivedStateOf {
                        targetScrollIndex in gridState.layoutInfo.visibleItemsInfo.map { it.index }
                    }
                }

                // The button appears only with at least one loaded song, in list mode, outside
                // selection, with the playing song in the list and its row off screen.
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
                                // The scroll runs in the caller's coroutineScope, so it is not
                                // tied to the click lambda and can keep going after the button
                                // hides.
                                coroutineScope.launch { scrollToCurrentSong(gridState, targetScrollIndex) }
                            }
                        },
                        containerColor = if (isDark) Color(0xFF2A2A2A) else Color.White,
                        contentColor = MaterialTheme.colorScheme.primary
                    ) {
                        Icon(
                            imageVector = Icons.Default.MyLocation,
                            contentDescription = "定位当前播放",
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }

                // Selection mode: adds the selected songs to a playlist.
                androidx.compose.animation.AnimatedVisibility(
                    visible = isSelectionMode && selectedSongs.isNotEmpty(),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 96.dp),
                    enter = fadeIn() + scaleIn(),
                    exit = fadeOut() + scaleOut()
                ) {
                    // The label counts selectedSongs, so it updates as rows are toggled.
                    ExtendedFloatingActionButton(
                        onClick = onBatchPlaylistClick,
                        icon = { Icon(Icons.AutoMirrored.Filled.PlaylistAdd, null) },
                        text = { Text("加入歌单 (${selectedSongs.size})") },
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = Color.White
                    )
                }

                // Letter index, only for song lists sorted by title, outside selection mode. It
                // appears 600 ms after it becomes applicable.
                val showIndexer = !isCarouselVisible && !isSelectionMode && sortOption == SortOption.TITLE && sortedAlphabetKeys.isNotEmpty()
                // Drawing needs both this flag and showIndexer, so the strip vanishes at once when
                // showIndexer turns false, even before the effect below resets the flag.
                val isAlphabetVisible = remember { mutableStateOf(false) }
                // The effect restarts on every change of showIndexer, which cancels a delayed show
                // that has not finished yet.
                LaunchedEffect(showIndexer) {
                    if (showIndexer) showAlphabetIndexerAfterDelay(isAlphabetVisible) else isAlphabetVisible.value = false
                }
                // Letter positions are song indices; the grid indices add the header items.
                val letterGridIndex = remember(headerCount) {
                    // Rebuilt when headerCount changes, and re-derived when alphabetIndex changes
                    // because that State is read inside; for example letter C at song position 40
                    // with headerCount 3 maps to grid index 43.
                    derivedStateOf { alphabetIndexState.value.mapValues { it.value + headerCount } }
                }
                // Tap time and the running scroll job survive recomposition, so onLetterSelected
                // can throttle taps and cancel the previous scroll.
                val lastTapTime = remember { mutableLongStateOf(0L) }
                val scrollJob = remember { mutableStateOf<Job?>(null) }
                if (isAlphabetVisible.value && showIndexer) {
                    // The bubble colour is the first theme colour, or the scheme's primary colour
                    // when themeColors is empty.
                    SodaAlphabetIndexer(
                        alphabet = sortedAlphabetKeys,
                        onLetterSelected = { letter ->
                            onLetterSelected(lastTapTime, letterGridIndex, coroutineScope, scrollJob, gridState, letter)
                        },
                        isDark = isDark,
                        contentColor = contentColor,
                        themeColor = themeColors.firstOrNull() ?: MaterialTheme.colorScheme.primary,
                        modifier = Modifier.align(Alignment.CenterEnd)
                    )
                }
            }
        }
    }
}

/**
 * One Tab per filter; the selected one is found by reading selectedFilter.value here, so only this
 * composable depends on the filter value.
 */
@Composable
private fun FilterChips(
    filters: List<Pair<SongFilter, String>>,
    libraryViewModel: LibraryViewModel,
    baseColor: Color,
    selectedFilter: State<SongFilter>,
) {
    filters.forEach { (filter, label) ->
        val isSelected = selectedFilter.value == filter
        // For example, picking ARTIST sets the filter, then clears the opened folder and album but
        // keeps any opened artist.
        Tab(
            selected = isSelected,
            onClick = {
                libraryViewModel.setFilter(filter)
                // Leave any drill-down that doesn't belong to the newly chosen filter
                if (filter != SongFilter.FOLDER) {
                    libraryViewModel.navigateToFolder(null)
                }
                if (filter != SongFilter.ARTIST) {
                    libraryViewModel.navigateToArtist(null)
                }
                if (filter != SongFilter.ALBUM) {
                    libraryViewModel.navigateToAlbum(null)
                }
            },
            modifier = Modifier
                .padding(horizontal = 4.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else baseColor.copy(alpha = 0.04f))
                .border(0.5.dp, if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.3f) else Color.Transparent, RoundedCornerShape(16.dp)),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only CLOUD, FAVORITE, ARTIST and ALBUM get an icon; the others show text alone
                // and also skip the spacer.
                val icon: ImageVector? = when (filter) {
                    SongFilter.CLOUD -> Icons.Default.Cloud
                    SongFilter.FAVORITE -> Icons.Default.Favorite
                    SongFilter.ARTIST -> Icons.Default.Person
                    SongFilter.ALBUM -> Icons.Default.Album
                    else -> null
                }
                if (icon != null) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (isSelected) MaterialTheme.colorScheme.primary else baseColor.copy(alpha = 0.4f)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                Text(
                    text = label,
                    color = if (isSelected) MaterialTheme.colorScheme.primary else baseColor.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Black else FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Returns the grid's content lambda rather than composing directly; composable calls happen only
 * inside item bodies. The when branches are checked in order, so an opened folder, artist or album
 * falls through to the last branch, which shows the back row, the controls and the paged songs.
 */
private fun trackListGridContent(
    isCarouselVisible: Boolean,
    artists: LazyPagingItems<ArtistAggregate>,
    albums: LazyPagingItems<AlbumAggregate>,
    songs: LazyPagingItems<Song>,
    musicViewModel: MusicViewModel,
    cardBgColor: Color,
    borderColor: Color,
    subContentColor: Color,
    filter: SongFilter,
    selectedFolder: String?,
    folders: List<Folder>,
    contentColor: Color,
    libraryViewModel: LibraryViewModel,
    selectedArtist: String?,
    selectedAlbum: String?,
    searchQuery: String,
    assetStats: AssetStats,
    isDark: Boolean,
    sortOption: SortOption,
    currentSong: Song?,
    isSelectionMode: Boolean,
    sharedTransitionScope: SharedTransitionScope,
    selectedSongs: MutableList<Long>,
    onSelectionModeChange: (Boolean) -> Unit,
    onMoreClick: (Song) -> Unit,
    context: Context,
    isPlaying: Boolean,
    onQuickAddToPlaylist: (Song) -> Unit,
    playerViewModel: PlayerViewModel,
): LazyGridScope.() -> Unit = {
    // The full-width sync row is always emitted, so the header count stays fixed; the section
    // itself draws nothing while no sync runs.
    item(key = "sync_progress", span = { GridItemSpan(maxLineSpan) }) {
        // SyncProgressSection collects the sync progress itself and returns early when there is
        // none, leaving this slot empty.
        SyncProgressSection(musicViewModel, cardBgColor, borderColor, subContentColor)
    }

    when {
        // Folders come from a plain list held by the explore view model, not from a paged source.
        filter == SongFilter.FOLDER && selectedFolder == null -> {
            val folderList = folders
            // The key lambda casts each entry to Folder and uses its path, so folder paths must be
            // distinct, as lazy grids require unique keys.
            items(
                count = folderList.size,
                key = ItemKeyAt({ (it as Folder).path }, folderList),
                span = ItemSpanAt({ _, _ -> GridItemSpan(1) }, folderList),
                contentType = ItemContentTypeAt(NullContentType, folderList)
            ) { index ->
                FolderGridItem(
                    folders = folderList,
                    index = index,
                    contentColor = contentColor,
                    subContentColor = subContentColor,
                    cardBgColor = cardBgColor,
                    libraryViewModel = libraryViewModel
                )
            }
        }

        filter == SongFilter.ARTIST && selectedArtist == null -> {
            // The artist name is the key, so two entries with the same name would clash.
            items(count = artists.itemCount, key = artists.itemKey { it.artist }) { index ->
                ArtistCell(artists, index, contentColor, libraryViewModel)
            }
        }

        filter == SongFilter.ALBUM && selectedAlbum == null -> {
            // The key joins album and artist, so one title by two artists gives two keys, for
            // example "Best-A" and "Best-B".
            items(count = albums.itemCount, key = albums.itemKey { "${it.album}-${it.artist}" }) { index ->
                AlbumCell(albums, index, contentColor, libraryViewModel)
            }
        }

        else -> {
            // In this branch the header item is always emitted, even when StatsOrBackItem draws
            // nothing, so the song offset stays constant.
            item(key = "stats_or_back", span = { GridItemSpan(maxLineSpan) }) {
                StatsOrBackItem(
                    tracks = songs,
                    textColor = contentColor,
                    secondaryTextColor = subContentColor,
                    accentColor = borderColor,
                    cardColor = cardBgColor,
                    filter = filter,
                    folder = selectedFolder,
                    artist = selectedArtist,
                    album = selectedAlbum,
                    model = libraryViewModel,
                    searchQuery = searchQuery,
                    stats = assetStats
                )
            }

            // The controls row exists only while at least one song is counted.
            if (songs.itemCount > 0) {
                item(key = "controls", span = { GridItemSpan(maxLineSpan) }) {
                    // collectAsState is called inside the item body, so only this item recomposes
                    // when the playback mode changes.
                    ControlsItem(
                        model = musicViewModel,
                        accentColor = contentColor,
                        containerColor = cardBgColor,
                        items = songs,
                        isDark = isDark,
                        state = libraryViewModel.musicUiState.collectAsState(),
                        libraryModel = libraryViewModel,
                    )
                }
            }

            // Song ids are the keys, which keeps each row's remembered state with its song across
            // inserts and reorders.
            items(count = songs.itemCount, key = songs.itemKey { it.id }) { index ->
                SongGridItem(
                    songs = songs,
                    currentSong = currentSong,
                    selectionMode = isSelectionMode,
                    sharedTransitionScope = sharedTransitionScope,
                    selectedSongs = selectedSongs,
                    onSelectionModeChange = onSelectionModeChange,
                    libraryViewModel = libraryViewModel,
                    musicViewModel = musicViewModel,
                    onMoreClick = onMoreClick,
                    context = context,
                    isPlaying = isPlaying,
                    contentColor = contentColor,
                    secondaryColor = subContentColor,
                    onAddToPlaylist = onQuickAddToPlaylist,
                    playerViewModel = playerViewModel,
                    index = index
                )
            }
        }
    }
}

// Grid cell for one artist; a slot that is not loaded yet renders nothing.
@Composable
private fun LazyGridItemScope.ArtistCell(
    artists: LazyPagingItems<ArtistAggregate>,
    index: Int,
    textColor: Color,
    model: LibraryViewModel
) {
    // Indexing LazyPagingItems also tells paging which position is on screen, which can trigger
    // loading of further pages.
    val aggregate = artists[index]
    if (aggregate != null) {
        // A click stores the artist, after which the grid content takes its last branch and lists
        // that artist's header and songs.
        ArtistGridItem(aggregate, textColor) { model.navigateToArtist(aggregate.artist) }
    }
}

// Grid cell for one album; a slot that is not loaded yet renders nothing.
@Composable
private fun LazyGridItemScope.AlbumCell(
    albums: LazyPagingItems<AlbumAggregate>,
    index: Int,
    textColor: Color,
    model: LibraryViewModel
) {
    val aggregate = albums[index]
    if (aggregate != null) {
        // Only the album title is passed on, not its artist, though the grid key uses both.
        AlbumGridItem(aggregate, textColor) { model.navigateToAlbum(aggregate.album) }
    }
}

// Header of the grid: a back row while a folder, artist or album is opened,
// otherwise the library stats card on the unfiltered list without a search query.
@Composable
private fun LazyGridItemScope.StatsOrBackItem(
    tracks: LazyPagingItems<*>,
    textColor: Color,
    secondaryTextColor: Color,
    accentColor: Color,
    cardColor: Color,
    filter: SongFilter,
    folder: String?,
    artist: String?,
    album: String?,
    model: LibraryViewModel,
    searchQuery: String,
    stats: AssetStats
) {
    // && binds tighter than ||, so each filter is paired with its own selection; for example
    // ARTIST with an open album alone shows no back row.
    if (filter == SongFilter.FOLDER && folder != null ||
        filter == SongFilter.ARTIST && artist != null ||
        filter == SongFilter.ALBUM && album != null
    ) {
        // Folder paths are shown by their last segment
        val title = folder?.split("/")?.lastOrNull()
            ?: artist
            ?: album
            ?: "内容"
        // The title takes the folder's last path segment first, then artist, then album, then the
        // fixed fallback; for example "/music/rock" gives "rock".
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back clears all three drill-downs at once, whichever was open.
            IconButton(onClick = {
                model.navigateToFolder(null)
                model.navigateToArtist(null)
                model.navigateToAlbum(null)
            }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = textColor)
            }
            Text(
                text = title,
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    } else if (searchQuery.isEmpty() && tracks.itemCount > 0 && filter == SongFilter.ALL) {
        // The stats card shows only on the ALL filter with an empty search and at least one song;
        // any other case draws nothing here.
        AssetStatsCard(stats, textColor, secondaryTextColor, accentColor, cardColor)
    }
}

// Grid cell for one folder; a click opens the folder's songs.
@Composable
private fun LazyGridItemScope.FolderGridItem(
    folders: List<Folder>,
    index: Int,
    contentColor: Color,
    subContentColor: Color,
    cardBgColor: Color,
    libraryViewModel: LibraryViewModel
) {
    // index comes from items(count = folders.size), so it stays within the list.
    val folder = folders[index]
    // The click action is remembered per view model and folder, so the same object is passed to
    // FolderItem until the folder changes.
    val onClick = remember(libraryViewModel, folder) { NavigateToFolderAction(libraryViewModel, folder) }
    FolderItem(
        folder = folder,
        contentColor = contentColor,
        subContentColor = subContentColor,
        cardBgColor = cardBgColor,
        onClick = onClick
    )
}

// Grid item with the play-all and shuffle buttons and the playback-mode menu.
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun LazyGridItemScope.ControlsItem(
    model: MusicViewModel,
    accentColor: Color,
    containerColor: Color,
    items: LazyPagingItems<*>,
    isDark: Boolean,
    state: State<MusicUiState>,
    libraryModel: LibraryViewModel,
) {
    // Menu state is remembered inside the grid item, so it starts closed again after the item
    // leaves and re-enters composition.
    val isMenuExpanded = remember { mutableStateOf(false) }

    // Play and shuffle share the free width 1.2 to 0.8; the mode button keeps its own content
    // width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 1. Play All Button
        Button(
            onClick = { libraryModel.playAllInContext(false, model) },
            modifier = Modifier
                .weight(1.2f)
                .height(44.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.85f)
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
        ) {
            Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(6.dp))
            // The count is the paged list's itemCount at the time of composition.
            Text("播放 (${items.itemCount})", fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
        }

        // 2. Shuffle Button
        Surface(
            onClick = { libraryModel.playAllInContext(true, model) },
            modifier = Modifier
                .weight(0.8f)
                .height(44.dp),
            shape = RoundedCornerShape(24.dp),
            color = containerColor,
            border = BorderStroke(0.5.dp, accentColor.copy(alpha = 0.1f))
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Shuffle, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(6.dp))
                Text("随机", fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.bodySmall, color = accentColor)
            }
        }

        // 3. Playback Mode Button (Dropdown)
        Box {
            Surface(
                onClick = { isMenuExpanded.value = true },
                shape = RoundedCornerShape(24.dp),
                color = containerColor,
                border = BorderStroke(0.5.dp, accentColor.copy(alpha = 0.1f))
            ) {
                // ShuffleContent reads the mode from state itself, so mode changes recompose only
                // that label.
                ShuffleContent(accentColor, state)
            }

            // Wrapping the menu in the same Box as the mode button anchors the dropdown to that
            // button. The background follows isDark: dark when true, white otherwise.
            DropdownMenu(
                expanded = isMenuExpanded.value,
                onDismissRequest = { isMenuExpanded.value = false },
                shape = RoundedCornerShape(16.dp),
                containerColor = if (isDark) Color(0xFF252525) else Color.White
            ) {
                // DropdownItems closes the menu through setMenuExpanded after writing the chosen
                // mode.
                DropdownItems(libraryModel, state, accentColor, isMenuExpanded)
            }
        }
    }
}

@Composable
private fun ShuffleContent(
    accentColor: Color,
    state: State<MusicUiState>,
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon and label use two separate mappings: for example "ALL" shows the forward arrow with
        // the label 模式, and "SHUFFLE" the forward arrow with 乱序.
        val modeIcon = when(state.value.playbackMode) {
            "REPEAT_ONE" -> Icons.Default.RepeatOne
            "REPEAT_ALL" -> Icons.Default.Repeat
            else -> Icons.Default.ArrowForward
        }
        Icon(modeIcon, null, modifier = Modifier.size(14.dp), tint = accentColor)
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = when(state.value.playbackMode) {
                "REPEAT_ONE" -> "单曲"
                "REPEAT_ALL" -> "顺序"
                "SHUFFLE" -> "乱序"
                else -> "模式"
            },
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Bold,
            color = accentColor,
            maxLines = 1
        )
    }
}

/**
 * Writes the menu flag; DropdownItems calls it after each mode choice.
 */
private fun setMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * Four entries, each writing one mode string and closing the menu; the entry whose string equals
 * the current playbackMode tints its icon accentColor, the others pass Color.Unspecified.
 */
@Composable
private fun ColumnScope.DropdownItems(
    libraryModel: LibraryViewModel,
    state: State<MusicUiState>,
    accentColor: Color,
    isMenuExpanded: MutableState<Boolean>,
) {
    // This entry writes "ALL", the string its icon tint is compared against.
    DropdownMenuItem(
        text = { Text("顺序播放") },
        onClick = {
            libraryModel.setPlaybackMode("ALL")
            setMenuExpanded(isMenuExpanded, false)
        },
        leadingIcon = {
            Icon(
                Icons.Default.ArrowForward,
                null,
                tint = if (state.value.playbackMode == "ALL") accentColor else Color.Unspecified
            )
        }
    )
    DropdownMenuItem(
        text = { Text("单曲循环") },
        onClick = {
            libraryModel.setPlaybackMode("REPEAT_ONE")
            setMenuExpanded(isMenuExpanded, false)
        },
        leadingIcon = {
            Icon(
                Icons.Default.RepeatOne,
                null,
                tint = if (state.value.playbackMode == "REPEAT_ONE") accentColor else Color.Unspecified
            )
        }
    )
    DropdownMenuItem(
        text = { Text("列表循环") },
        onClick = {
            libraryModel.setPlaybackMode("REPEAT_ALL")
            setMenuExpanded(isMenuExpanded, false)
        },
        leadingIcon = {
            Icon(
                Icons.Default.Repeat,
                null,
                tint = if (state.value.playbackMode == "REPEAT_ALL") accentColor else Color.Unspecified
            )
        }
    )
    DropdownMenuItem(
        text = { Text("随机乱序") },
        onClick = {
            libraryModel.setPlaybackMode("SHUFFLE")
            setMenuExpanded(isMenuExpanded, false)
        },
        leadingIcon = {
            Icon(
                Icons.Default.Shuffle,
                null,
                tint = if (state.value.playbackMode == "SHUFFLE") accentColor else Color.Unspecified
            )
        }
    )
}

// Builds one grid row for a song. Outside selection mode the row sits in a
// horizontal swipe box with favourite and playlist actions.
@Composable
private fun LazyGridItemScope.SongGridItem(
    songs: LazyPagingItems<Song>,
    currentSong: Song?,
    selectionMode: Boolean,
    sharedTransitionScope: SharedTransitionScope,
    selectedSongs: MutableList<Long>,
    onSelectionModeChange: (Boolean) -> Unit,
    libraryViewModel: LibraryViewModel,
    musicViewModel: MusicViewModel,
    onMoreClick: (Song) -> Unit,
    context: Context,
    isPlaying: Boolean,
    contentColor: Color,
    secondaryColor: Color,
    onAddToPlaylist: (Song) -> Unit,
    playerViewModel: PlayerViewModel,
    index: Int
) {
    // A slot whose song is not loaded yet returns here and draws nothing.
    val song = songs[index] ?: return
    val isCurrent = currentSong?.id == song.id
    
    // Remembered per song id and selection mode; the other captured values, such as selectedSongs
    // and the view models, are those of the composition that created the lambda.
    val onClick = remember(song.id, selectionMode) {
        {
            onSongRowClick(selectionMode, selectedSongs, song, onSelectionModeChange, libraryViewModel, musicViewModel)
        }
    }
    
    // Same keys as the click handler, so the long press follows the current selection mode.
    val onLongClick = remember(song.id, selectionMode) {
        {
            onSongLongPress(selectionMode, onSelectionModeChange, selectedSongs, song)
        }
    }
    
    // The row's more button opens the song options.
    val onAddClick = remember(song.id) {
        {
            onMoreClick(song)
        }
    }

    // Keyed on the whole song, so a changed Song value rebuilds the lambda.
    val onPlayNext = remember(song) {
        {
            musicViewModel.playSongNext(song)
            // The toast follows the queue call and does not wait for any result from it.
            Toast.makeText(context, "已设为下次播放", Toast.LENGTH_SHORT).show()
        }
    }
    // Swipe actions exist only outside selection mode; selecting uses a plain row.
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
                // The message comes from song.isFavorite as this row holds it at swipe time, so a
                // song shown as favourite gets 已取消收藏.
                Toast.makeText(context, if (song.isFavorite) "已取消收藏" else "已收藏", Toast.LENGTH_SHORT).show()
            }
        }
        // Left swipe opens the playlist choice, right swipe toggles the favourite.
        HorizontalSwipeBox(
            onSwipeLeft = onSwipeAddToPlaylist,
            onSwipeRight = onSwipeFavorite,
            backgroundContent = { progress, isLeftSwipe ->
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
                    // Below progress 0.4, fade grows linearly: at 0.2 fade is 0.5, scale 1.0 and
                    // alpha 0.7; from 0.4 on fade is 1, scale 1.2, alpha 1, and colour and weight
                    // switch to the active look.
                    if (!isLeftSwipe) {
                        // Right swipe: toggle favorite
                        val alignmentModifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 24.dp)
                            .offset(x = (-30).dp + (30f * fade).dp) // Slides in from left
                            
                        // The x offset moves from -30 dp to 0 as fade goes from 0 to 1, for
                        // example -15 dp at fade 0.5; alpha and scale are applied in the layer,
                        // not in layout.
                        val animatedModifier = alignmentModifier.graphicsLayer {
                            this.alpha = alpha
                            this.scaleX = scale
                            this.scaleY = scale
                        }
                        
                        // The favourite action turns red only past the threshold and stays
                        // half-transparent content colour before it.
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
                            
                        // Mirror of the right side: the offset goes from +30 dp to 0, so the label
                        // slides in from the right edge.
                        val animatedModifier = alignmentModifier.graphicsLayer {
                            this.alpha = alpha
                            this.scaleX = scale
                            this.scaleY = scale
                        }
                        
                        val inactiveColor = contentColor.copy(alpha = 0.5f)
                        // Past the threshold the playlist action takes the scheme's primary
                        // colour.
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
        // In selection mode the row passes true where the swipe row passes false, and the selected
        // flag comes from selectedSongs holding this id.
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

// The row inside the swipe box: not in selection mode, with the more and play-next buttons.
@Composable
private fun songItemContent(
    song: Song,
    isCurrent: Boolean,
    isPlaying: Boolean,
    contentColor: Color,
    secondaryColor: Color,
    onMoreClick: () -> Unit,
    onPlayNext: () -> Unit,
    onLongClick: () -> Unit,
    onClick: () -> Unit
) {
    // Fixed false flags put the row in its normal, unselected form; the playing flag is set only
    // when this row is current.
    SongItem(
        song,
        isCurrent,
        isPlaying && isCurrent,
        false,
        false,
        Modifier,
        contentColor,
        secondaryColor,
        onMoreClick,
        onPlayNext,
        onLongClick,
        onClick
    )
}

/**
 * Outside selection the tap plays the song in its context; in selection it toggles the id. For
 * example, with only id 5 selected, tapping 5 empties the list and ends selection mode.
 */
private fun onSongRowClick(
    selectionMode: Boolean,
    selectedIds: MutableList<Long>,
    song: Song,
    onSelectionChanged: (Boolean) -> Unit,
    libraryViewModel: LibraryViewModel,
    musicViewModel: MusicViewModel
) {
    if (selectionMode) {
        // Kotlin's remove here takes the element, so it removes the id value, not an index.
        if (selectedIds.contains(song.id)) selectedIds.remove(song.id) else selectedIds.add(song.id)
        if (selectedIds.isEmpty()) onSelectionChanged(false)
    } else libraryViewModel.playSongInContext(song, musicViewModel)
}

/**
 * A long press outside selection starts selection with this song as the first entry; during
 * selection it does nothing.
 */
private fun onSongLongPress(
    selectionMode: Boolean,
    onSelectionChanged: (Boolean) -> Unit,
    selectedIds: MutableList<Long>,
    song: Song
) {
    if (!selectionMode) {
        // The mode flag is set before the id is added, so the caller sees selection mode turned on
        // together with a non-empty list.
        onSelectionChanged(true)
        selectedIds.add(song.id)
    }
}

/**
 * Reads the running scroll job, if any, for onLetterSelected.
 */
private fun currentJob(state: MutableState<Job?>) = state.value

/**
 * Called for each letter change of SodaAlphabetIndexer; it throttles, looks up the grid index and
 * replaces any running scroll with a jump to that index.
 */
private fun onLetterSelected(
    lastTapTime: MutableLongState,
    letterIndex: State<Map<String, Int>>,
    scope: CoroutineScope,
    scrollJob: MutableState<Job?>,
    gridState: LazyGridState,
    letter: String
) {
    // Ignore taps that come within 100 ms of the previous one.
    val now = SystemClock.elapsedRealtime()
    // Only accepted taps update the time; for example picks at 0, 50 and 120 ms run the first and
    // the third, since 120 is at least 100 after 0.
    if (now - lastTapTime.longValue < 100) return
    lastTapTime.longValue = now

    // The map read goes through letterIndexMap; a letter with no entry causes no scroll and leaves
    // the running job alone.
    val index = letterIndexMap(letterIndex)[letter]
    if (index != null) {
        // The previous scroll is cancelled before the new one starts, so a fast drag across
        // letters ends at the last letter; scrollToItem jumps without animation.
        currentJob(scrollJob)?.cancel()
        setCurrentJob(scrollJob, scope.launch { gridState.scrollToItem(index) })
    }
}

/**
 * 曲库元数据补全进度卡片。
 * null 时不展示卡片；Pair(done, total) 时展示补全进度。
 */
@Composable
private fun SyncProgressSection(
    viewModel: MusicViewModel,
    cardBgColor: Color,
    borderColor: Color,
    subContentColor: Color
) {
    val progress by viewModel.metadataSyncProgress.collectAsState()
    val p = progress ?: return
    val done = p.first
    // first is the count done and second the total, shown as "done / total".
    val total = p.second
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(20.dp),
        color = cardBgColor,
        border = BorderStroke(0.5.dp, borderColor)
    ) {
        // 定义一个无限重复的线性旋转动画
        val infiniteTransition = rememberInfiniteTransition(label = "sync_rotate")
        // The angle goes from 360 down to 0 every 2000 ms at constant speed, so the icon turns
        // counterclockwise without pause.
        val angle by infiniteTransition.animateFloat(
            initialValue = 360f,
            targetValue = 0f,
            animationSpec = infiniteRepeatable(
                animation = tween(2000, easing = LinearEasing)
            ),
            label = "sync_angle"
        )

        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Sync,
                    contentDescription = null,
                    modifier = Modifier
                        .size(18.dp)
                        .rotate(angle),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    "正在补全曲库详情...",
                    color = subContentColor,
                    style = MaterialTheme.typography.labelSmall
                )
                // The weighted spacer pushes the counter to the row's end.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "$done / $total",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Spacer(Modifier.height(12.dp))
            // Total 0 gives an empty bar; 30 of 120 gives 0.25; done above total is clamped to 1.
            LinearProgressIndicator(
                progress = {
                    if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(CircleShape),
                color = MaterialTheme.colorScheme.primary,
                trackColor = borderColor,
                strokeCap = StrokeCap.Round
            )
        }
    }
}

// Readers and writers for the state held by the composables of this file.
private fun setCurrentJob(state: MutableState<Job?>, job: Job?) { state.value = job }

/**
 * Reading value inside a composition registers the calling composable as a reader, even though the
 * read happens in this helper, so later changes to the map recompose that caller.
 */
private fun letterIndexMap(state: State<Map<String, Int>>): Map<String, Int> = state.value

/**
 * SortLabel and SortMenuItems call this inside composition, so both recompose when the sort option
 * changes.
 */
private fun readSortOption(state: State<SortOption>): SortOption = state.value

// Whether the sort dropdown menu is open.
private var MutableState<Boolean>.isMenuOpen: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Short label of the current sort; the when has no else, so it compiles only while these three
 * values cover every SortOption.
 */
@Composable
private fun SortLabel(textColor: Color, currentSort: State<SortOption>) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Sort,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = when (readSortOption(currentSort)) {
                SortOption.DATE_ADDED -> "时间"
                SortOption.TITLE -> "歌名"
                SortOption.ARTIST -> "歌手"
            },
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * One menu entry per sort option; the selected one gets primary colours and a trailing check.
 */
@Composable
private fun ColumnScope.SortMenuItems(
    viewModel: LibraryViewModel,
    currentSort: State<SortOption>,
    textColor: Color,
    menuExpanded: MutableState<Boolean>
) {
    val items = listOf(
        Triple(SortOption.DATE_ADDED, "按添加时间", Icons.Default.AccessTime),
        Triple(SortOption.TITLE, "按歌曲名称", Icons.Default.SortByAlpha),
        Triple(SortOption.ARTIST, "按歌手姓名", Icons.Default.Person)
    )
    items.forEach { (option, label, icon) ->
        val isSelected = readSortOption(currentSort) == option
        // Remembered per view model and option; it writes the option, then closes the menu through
        // the flag captured at first composition.
        val clickHandler = remember(viewModel, option) {
            { viewModel.setSortOption(option); menuExpanded.isMenuOpen = false }
        }
        DropdownMenuItem(
            text = {
                val titleColor = if (isSelected) MaterialTheme.colorScheme.primary else textColor
                Text(
                    text = label,
                    color = titleColor,
                    fontSize = 14.sp
                )
            },
            onClick = clickHandler,
            leadingIcon = {
                val tintColor = if (isSelected) MaterialTheme.colorScheme.primary else textColor.copy(alpha = 0.6f)
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = tintColor
                )
            },
            trailingIcon = {
                if (isSelected) {
                    Icon(Icons.Default.Check, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                }
            }
        )
    }
}

// Vertical letter strip that reports the touched letter and shows an animated bubble
// for the active letter.
@Composable
fun SodaAlphabetIndexer(
    alphabet: List<String>,
    onLetterSelected: (String) -> Unit,
    isDark: Boolean,
    contentColor: Color,
    themeColor: Color,
    modifier: Modifier = Modifier
) {
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current

    // activeLetter is null while nothing is touched; it drives the bubble and the bulge animation.
    val activeLetter = remember { mutableStateOf<String?>(null) }
    // Height of one letter row in pixels, 0 until the first layout pass sets it.
    val letterHeightPx = remember { mutableFloatStateOf(0f) }
    // tipY is the touch y in this Box, or -1 with no touch; the outline and the letter shift use
    // it only when it is at least 0.
    val tipY = remember { mutableFloatStateOf(-1f) }

    // Matches the 20 dp vertical padding of the Canvas and the letter Column, so subtracting it
    // turns Box coordinates into letter coordinates.
    val padding = remember(density) { with(density) { 20.dp.toPx() } }
    // Depth from 0 to 1 scales both the bulge of the outline and how far letters move out.
    val concaveDepth = remember { Animatable(0f) }

    // rightPillX times depth is the bulge's half height, leftEarX times depth its reach left of
    // the strip, bubbleW the radius in which letters move, and bubbleShiftX their full move.
    val rightPillX = remember(density) { with(density) { 64.dp.toPx() } }
    val leftEarX = remember(density) { with(density) { 28.dp.toPx() } }
    val bubbleW = remember(density) { with(density) { 40.dp.toPx() } }
    val bubbleShiftX = remember(density) { with(density) { (-18).dp.toPx() } }

    // One Path is reused and reset on every draw.
    val path = remember { Path() }
    val isActiveState = activeLetter.value != null

    // Keyed on the touch state, not the letter, so the spring restarts only when a touch starts or
    // ends; damping 0.75 lets it overshoot slightly.
    LaunchedEffect(isActiveState) {
        if (isActiveState) {
            concaveDepth.animateTo(1f, spring(dampingRatio = 0.75f, stiffness = 200f))
        } else {
            concaveDepth.animateTo(0f, spring(dampingRatio = 0.75f, stiffness = 200f))
        }
    }

    // Fill and outline alphas depend on isDark; the outline colour flips between white and black.
    val baseColor = Color.Black.copy(alpha = if (isDark) 0.3f else 0.05f)
    val highlightColor = (if (isDark) Color.White else Color.Black).copy(alpha = 0.15f)

    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(32.dp)
            .padding(top = 80.dp, bottom = 60.dp)
            .graphicsLayer()
            .pointerInput(alphabet) {
                // Maps y to a letter: with padding 60 px and rows of 40 px, y 150 gives (150 - 60)
                // / 40 = 2.25, so index 2. Values above or below the strip clamp to the first or
                // last letter, and before layout a zero row height gives an infinite quotient that
                // clamps as well.
                fun updateActiveLetter(y: Float) {
                    tipY.floatValue = y
                    // tipY is stored before this check, so the outline follows the finger even
                    // with no letters.
                    if (alphabet.isEmpty()) return
                    val index = ((y - padding) / letterHeightPx.floatValue).toInt()
                        .coerceIn(0, alphabet.lastIndex)
                    val letter = alphabet[index]
                    // Haptics and the callback fire only when the letter changes, so moving within
                    // one row sends a single pick.
                    if (letter != activeLetter.value) {
                        activeLetter.value = letter
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onLetterSelected(letter)
                    }
                }

                // Clearing both values hides the bubble, starts the depth spring back to 0 and
                // stops the bulge and letter shift.
                fun reset() {
                    activeLetter.value = null
                    tipY.floatValue = -1f
                }

                // The first touch already picks a letter; each move is consumed so enclosing
                // handlers do not also react to it.
                detectVerticalDragGestures(
                    onDragStart = { offset -> updateActiveLetter(offset.y) },
                    onDragEnd = { reset() },
                    onDragCancel = { reset() }
                ) { change, _ ->
                    change.consume()
                    updateActiveLetter(change.position.y)
                }
            }
            .onGloballyPositioned { coords ->
                val availableH = coords.size.height.toFloat() - (padding * 2)
                // For example, a 900 px strip with 60 px padding and 26 letters gives 780 / 26 =
                // 30 px rows; the count is at least 1 and the result at least 1 px, so neither an
                // empty alphabet nor a tiny strip divides by zero.
                letterHeightPx.floatValue = (availableH / alphabet.size.coerceAtLeast(1)).coerceAtLeast(1f)
            },
        contentAlignment = Alignment.CenterEnd
    ) {
        Canvas(modifier = Modifier
            .fillMaxSize()
            .padding(vertical = 20.dp)) {
            // depth and tipY are read in the draw block, so changes redraw the outline without
            // recomposing the strip.
            val depth = concaveDepth.value
            val width = size.width
            val height = size.height
            // The Canvas is itself padded by 20 dp, so the touch y is shifted into its coordinates
            // and clamped to its height.
            val centerY = (tipY.floatValue - padding).coerceIn(0f, height)

            // Strip outline, bulging to the left around the touch point while active
            path.reset()
            // The outline runs from top right to top left, down the left edge with an optional
            // bulge, to bottom left and bottom right, then closes.
            path.moveTo(width, 0f)
            path.lineTo(0f, 0f)
            // The bulge needs both a live touch and depth above 0; once reset sets tipY to -1 the
            // outline is straight at once while depth is still animating down.
            if (depth > 0f && tipY.floatValue >= 0f) {
                val halfSpan = rightPillX * depth
                val earX = -leftEarX * depth
                path.lineTo(0f, centerY - halfSpan)
                // Two cubic curves form the bulge; for example depth 0.5 with rightPillX 192 px
                // and leftEarX 84 px gives a half height of 96 px and a peak at x -42 px, left of
                // the Canvas.
                path.cubicTo(0f, centerY - halfSpan / 2, earX, centerY - halfSpan / 2, earX, centerY)
                path.cubicTo(earX, centerY + halfSpan / 2, 0f, centerY + halfSpan / 2, 0f, centerY + halfSpan)
            }
            path.lineTo(0f, height)
            path.lineTo(width, height)
            path.close()

            drawPath(path, color = baseColor)
            // Stroke() with default width draws a hairline over the fill.
            drawPath(path, color = highlightColor, style = Stroke())
        }

        // Each letter box gets the measured row height converted to dp, so the drawn rows match
        // the rows used to hit-test touches.
        Column(
            modifier = Modifier
                .width(24.dp)
                .fillMaxHeight()
                .padding(vertical = 20.dp)
                .padding(end = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            alphabet.forEachIndexed { index, letter ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(with(density) { letterHeightPx.floatValue.toDp() }),
                    contentAlignment = Alignment.Center
                ) {
                    // Centre of this letter in Column coordinates; the padding is added below to
                    // compare it with tipY in Box coordinates.
                    val letterCenterY = (index + 0.5f) * letterHeightPx.floatValue
                    Text(
                        text = letter,
                        modifier = Modifier.graphicsLayer {
                            // The graphicsLayer block reads tipY and depth when drawing, so
                            // letters shift without recomposition.
                            val tip = tipY.floatValue
                            if (tip >= 0f) {
                                // Letters close to the touch point move out with the bubble
                                val distance = abs(letterCenterY + padding - tip)
                                // For example, with bubbleW 120 px a letter 60 px from the touch
                                // gets influence 0.5 at full depth, and with bubbleShiftX -54 px
                                // it moves 27 px left; letters farther than bubbleW stay put.
                                val influence = (1f - distance / bubbleW).coerceIn(0f, 1f) * concaveDepth.value
                                translationX = bubbleShiftX * influence
                            }
                        },
                        color = contentColor.copy(alpha = 0.5f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // The bubble sits 85 dp left of the strip and slides in and out by half its width while
        // fading.
        androidx.compose.animation.AnimatedVisibility(
            visible = activeLetter.value != null,
            modifier = Modifier.offset(x = (-85).dp),
            enter = fadeIn() + slideInHorizontally(initialOffsetX = { it / 2 }),
            exit = fadeOut() + slideOutHorizontally(targetOffsetX = { it / 2 })
        ) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                themeColor,
                                themeColor.copy(alpha = 0.7f)
                            )
                        )
                    )
                    .border(1.5.dp, Color.White.copy(alpha = 0.2f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = activeLetter.value ?: "",
                    color = Color.White,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}
