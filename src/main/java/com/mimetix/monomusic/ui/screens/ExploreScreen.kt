/*
 * Builds the home page as one LazyColumn whose sections read ExploreViewModel flows,
 * SettingsManager settings and PlayerViewModel state, all collected as Compose state at the top of
 * ExploreScreen. The recommended songs are trimmed to the configured count once, and that same
 * list feeds both the stack or carousel at the top and the song list at the bottom. Taps go to
 * MusicViewModel for playback. Folder taps and ArtistCategoryClick call suppressPlayerNavigation
 * before onCategoryClick, and folder taps also pass the folder path to LibraryViewModel in
 * between. The smaller composables draw cards, the stack, artist chips and the stats card from
 * colors handed in by the caller, except RecentlyAddedCard, which picks black or white from isDark
 * and the player's theme color.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mimetix.monomusic.data.AssetStats
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.ExploreViewModel
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel
import com.mimetix.monomusic.utils.FormatUtils
import com.mimetix.monomusic.utils.SettingsManager

/**
 * The home page: greeting, recommended songs (stack or carousel), library stats, recently added,
 * top artists, folders and the recommended list. onCategoryClick opens the library.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun ExploreScreen(
    viewModel: MusicViewModel,
    exploreViewModel: ExploreViewModel,
    playerViewModel: PlayerViewModel,
    libraryViewModel: LibraryViewModel,
    sharedTransitionScope: SharedTransitionScope,
    onCategoryClick: () -> Unit
) {
    val context = LocalContext.current
    // Dark means the background luminance is under 0.5, so a near-black background (luminance
    // close to 0) counts as dark. The flag is only handed on to the recently-added row.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val contentColor = MaterialTheme.colorScheme.onBackground
    // The secondary text, card and border colors are onBackground at 60%, 6% and 10% alpha, so
    // they follow light and dark themes without a separate palette.
    val subContentColor = contentColor.copy(alpha = 0.6f)
    val cardBgColor = contentColor.copy(alpha = 0.06f)
    val borderColor = contentColor.copy(alpha = 0.1f)
    val accentColor = MaterialTheme.colorScheme.primary

    val greeting by exploreViewModel.greeting.collectAsState()
    // Kept as a State object rather than read through by, because the State itself is passed to
    // the click helpers and item content below. The same holds for currentSongState and
    // isPlayingState.
    val recommendedSongsState = exploreViewModel.recommendedSongs.collectAsState()
    val recentlyAdded by exploreViewModel.recentlyAdded.collectAsState()
    val topArtists by exploreViewModel.topArtists.collectAsState()
    val folders by exploreViewModel.allFolders.collectAsState()
    val assetStats by exploreViewModel.assetStats.collectAsState()
    val favoritesCount by exploreViewModel.favoritesCount.collectAsState()
    val recommendationCount by SettingsManager.recommendationCount.collectAsState()
    val recommendStyle by SettingsManager.exploreRecommendStyle.collectAsState()
    val currentSongState = playerViewModel.currentSong.collectAsState()
    val isPlayingState = playerViewModel.isPlaying.collectAsState()

    // take returns at most recommendationCount songs and the whole list when it is shorter. For
    // example, 30 songs with a count of 10 gives 10, and 6 songs gives 6.
    val recommended = recommendedSongsState.value.take(recommendationCount)

    // Scroll position survives leaving the page (kept in ExploreViewModel).
    val exploreListState = rememberLazyListState()
    val savedExploreScroll = exploreViewModel.exploreScrollPosition.collectAsState()
    // One flag is remembered for the screen and shared by both effects below, so the restore and
    // save calls see the same value.
    val hasRestoredExplorePosition = remember { mutableStateOf(false) }
    // Keyed on the three list sizes, so the restore call runs again whenever any of those lists
    // changes length, for example when data arrives after a first frame with empty lists.
    LaunchedEffect(recentlyAdded.size, recommendedSongsState.value.size, topArtists.size) {
        restoreExplorePosition(hasRestoredExplorePosition, exploreListState, savedExploreScroll)
    }
    // Keyed on the list state, so the collector starts once. snapshotFlow emits whenever the first
    // visible index or its pixel offset changes, and each emission calls saveExploreScroll.
    LaunchedEffect(exploreListState) {
        snapshotFlow { exploreListState.firstVisibleItemIndex to exploreListState.firstVisibleItemScrollOffset }
            .collect {
                saveExploreScroll(hasRestoredExplorePosition, exploreViewModel, exploreListState, savedExploreScroll)
            }
    }

    // The 160dp bottom padding lets the last rows scroll up past the end of the content instead of
    // stopping at the screen edge.
    LazyColumn(
        state = exploreListState,
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 160.dp)
    ) {
        // Fixed string keys let the LazyColumn keep each section's item state and scroll anchor
        // when sections above it appear or disappear.
        item(key = "greeting") {
            Text(
                text = greeting,
                color = contentColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp)
            )
        }

        // This section is present only when the trimmed list has songs, which also means
        // RecommendedStack never receives an empty list.
        if (recommended.isNotEmpty()) {
            item(key = "recommended") {
                // Only STACK selects the stacked covers. Any other style value falls through to
                // the horizontal carousel.
                if (recommendStyle == SettingsManager.RecommendStyle.STACK) {
                    RecommendedStack(recommended, viewModel, recommendedSongsState, contentColor, subContentColor)
                } else {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items(
                            count = recommended.size,
                            key = ExploreScreenNestedItemKey({ it.id }, recommended),
                            contentType = ExploreScreenNestedItemContentType(ExploreScreenNestedNoContentType, recommended)
                        ) { index ->
                            val song = recommended[index]
                            CoverCard(
                                song = song,
                                size = 160,
                                contentColor = contentColor,
                                subContentColor = subContentColor,
                                onClick = remember(viewModel, song, recommendedSongsState) {
                                    ExplorePlaySongClick(viewModel, song, recommendedSongsState)
                                }
                            )
                        }
                    }
                }
            }
        }

        // The stats section has no emptiness check and always shows, including for an empty
        // library.
        item(key = "stats") {
            Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
                AssetStatsCard(assetStats, contentColor, subContentColor, accentColor, cardBgColor)
                Spacer(modifier = Modifier.height(8.dp))
                // The favorites row sends its tap through ExploreSuppressAndClick, built from the
                // same view model and onCategoryClick that the artist and folder taps use.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(cardBgColor)
                        .clickable(onClick = ExploreSuppressAndClick(viewModel, onCategoryClick))
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "我喜欢的音乐", color = contentColor, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text(text = "$favoritesCount 首", color = subContentColor, fontSize = 13.sp)
                }
            }
        }

        if (recentlyAdded.isNotEmpty()) {
            item(key = "recent") {
                SectionTitle("最近添加", contentColor)
                // Copied to a local so the key and content lambdas below all index the same list
                // instance.
                val items = recentlyAdded
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // RecentlyAddedItemContent returns a function that is then invoked with this
                    // item scope and the index to draw each card.
                    items(
                        count = items.size,
                        key = ExploreScreenItemKey({ it.id }, items),
                        contentType = ExploreScreenItemContentType(ExploreScreenNoContentType, items)
                    ) { index ->
                        RecentlyAddedItemContent(items, viewModel, playerViewModel, isDark, currentSongState)(this, index)
                    }
                }
            }
        }

        if (topArtists.isNotEmpty()) {
            item(key = "artists") {
                SectionTitle("常听歌手", contentColor)
                val items = topArtists
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The artist name is the item key, so names must be unique within topArtists,
                    // because lazy layouts reject duplicate keys.
                    items(count = items.size, key = { items[it].artist }) { index ->
                        ArtistItemContent(items, contentColor, cardBgColor, borderColor, viewModel, onCategoryClick)(this, index)
                    }
                }
            }
        }

        if (folders.isNotEmpty()) {
            item(key = "folders") {
                SectionTitle("文件夹", contentColor)
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Folders are keyed by path, which likewise must be unique within the list.
                    items(count = folders.size, key = { folders[it].path }) { index ->
                        val folder = folders[index]
                        Column(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(cardBgColor)
                                .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                                .clickable {
                                    // Suppression comes first, so a pending ToPlayer event does
                                    // not take over. The library is then pointed at the folder
                                    // before onCategoryClick opens it.
                                    viewModel.suppressPlayerNavigation()
                                    libraryViewModel.navigateToFolder(folder.path)
                                    onCategoryClick()
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp)
                        ) {
                            Text(text = folder.name, color = contentColor, fontSize = 14.sp, maxLines = 1)
                            Text(text = "${folder.songCount} 首", color = subContentColor, fontSize = 12.sp)
                        }
                    }
                }
            }
        }

        if (recommended.isNotEmpty()) {
            item(key = "recommend_list_title") { SectionTitle("为你推荐", contentColor) }
            val items = recommended
            // Each key is the song id prefixed with "rec_". These rows sit in the outer LazyColumn
            // beside keys such as "greeting" and "stats", and the prefix keeps a song id from
            // matching one of those section keys.
            items(
                count = items.size,
                key = ExploreScreenIndexedItemKey({ _, song -> "rec_${song.id}" }, items),
                contentType = ExploreScreenIndexedNoContentType(items)
            ) { index ->
                ExploreScreenItemsIndexedSongContent(
                    items, sharedTransitionScope, contentColor, subContentColor, viewModel, context,
                    recommendedSongsState, currentSongState, isPlayingState
                )(this, index)
            }
        }
    }
}

/**
 * All section headings share this style. The 20dp top padding is what separates one section from
 * the one above it.
 */
@Composable
private fun SectionTitle(title: String, color: Color) {
    Text(
        text = title,
        color = color,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 10.dp)
    )
}

/**
 * A custom cover takes precedence over the album art. When both are null, AsyncImage has nothing
 * to load and only the tinted background shows.
 */
private fun coverOf(song: Song): Any? = song.customCoverUri ?: song.albumArtUri

/**
 * Draws a square cover of size dp with title and artist trimmed to one line each. The whole
 * column, not just the image, receives the click.
 */
@Composable
private fun CoverCard(
    song: Song,
    size: Int,
    contentColor: Color,
    subContentColor: Color,
    onClick: () -> Unit
) {
    Column(modifier = Modifier.width(size.dp).clickable(onClick = onClick)) {
        AsyncImage(
            model = coverOf(song),
            contentDescription = song.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(size.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(contentColor.copy(alpha = 0.08f))
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(text = song.title, color = contentColor, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(text = song.artist, color = subContentColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Stacked covers: a tap on the left third goes back, on the right third goes on, and in the middle
 * plays the top song with the recommended list as queue.
 */
@Composable
private fun RecommendedStack(
    songs: List<Song>,
    viewModel: MusicViewModel,
    recommendedSongsState: State<List<Song>>,
    contentColor: Color,
    subContentColor: Color
) {
    // topIndex is remembered against songs, so a new list resets the stack to its first song.
    // touchXFactor has no key and keeps its last value.
    var topIndex by remember(songs) { mutableIntStateOf(0) }
    // It starts at 0.5, the middle band, so a click before any touch has been recorded plays the
    // top song.
    val touchXFactor = remember { mutableFloatStateOf(0.5f) }
    // coerceIn keeps the index inside the list even if topIndex is out of range. It depends on
    // songs being non-empty, since size 0 would give the range 0..-1.
    val current = songs[topIndex.coerceIn(0, songs.size - 1)]
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(240.dp)
                .pointerInput(Unit, RecommendedStackTouchHandler(touchXFactor))
                .clickable {
                    val x = touchXFactor.floatValue
                    when {
                        // Adding songs.size before the modulo keeps the result non-negative,
                        // because Kotlin's % keeps the dividend's sign. With 5 songs, going back
                        // from 0 gives (0 - 1 + 5) % 5 = 4, and going on from 4 gives 0.
                        x < 0.33f -> topIndex = (topIndex - 1 + songs.size) % songs.size
                        x > 0.67f -> topIndex = (topIndex + 1) % songs.size
                        else -> ExplorePlaySongClick(viewModel, current, recommendedSongsState)()
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // Up to two cards peek out behind the top one.
            for (depth in 2 downTo 0) {
                // With fewer than three songs, the missing depths are skipped, so 2 songs draw
                // only depths 1 and 0. Counting down draws depth 0 last, so the current song lies
                // on top.
                if (depth >= songs.size) continue
                // Cards behind the top wrap around the list. With 5 songs and topIndex 4, depth 2
                // shows song (4 + 2) % 5 = 1.
                val song = songs[(topIndex + depth) % songs.size]
                AsyncImage(
                    model = coverOf(song),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(200.dp)
                        .offset(x = (depth * 14).dp)
                        .graphicsLayer {
                            // Each depth step shifts the card 14dp right, shrinks it 8% and fades
                            // it 30%. Depth 1 is at 14dp, 0.92 scale and 0.7 alpha; depth 2 is at
                            // 28dp, 0.84 scale and 0.4 alpha.
                            scaleX = 1f - depth * 0.08f
                            scaleY = 1f - depth * 0.08f
                            alpha = 1f - depth * 0.3f
                        }
                        .clip(RoundedCornerShape(16.dp))
                        .background(contentColor.copy(alpha = 0.08f))
                )
            }
        }
        // Title and artist always describe the top card, which is the song a middle tap would
        // play.
        Text(text = current.title, color = contentColor, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        Text(text = current.artist, color = subContentColor, fontSize = 13.sp, maxLines = 1)
    }
}

@Composable
internal fun RecentlyAddedCard(
    song: Song,
    viewModel: MusicViewModel,
    playerViewModel: PlayerViewModel,
    isCurrentSong: Boolean,
    isDark: Boolean
) {
    // Text uses plain white or black chosen by isDark rather than the theme's onBackground. The
    // player's theme color marks the current song.
    val contentColor = if (isDark) Color.White else Color.Black
    val themeColor by playerViewModel.themeColorFlow.collectAsState()
    // A tap calls playSong with only the song, unlike the recommended cards, which go through
    // ExplorePlaySongClick together with the recommended list state.
    Column(
        modifier = Modifier
            .width(120.dp)
            .clickable { viewModel.playSong(song) }
    ) {
        // then adds a 2dp theme-colored border only for the current song. Otherwise it appends an
        // empty Modifier, so the size and clip stay the same either way.
        AsyncImage(
            model = coverOf(song),
            contentDescription = song.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(120.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(contentColor.copy(alpha = 0.08f))
                .then(
                    if (isCurrentSong) Modifier.border(2.dp, themeColor, RoundedCornerShape(12.dp))
                    else Modifier
                )
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = song.title,
            color = if (isCurrentSong) themeColor else contentColor,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = song.artist,
            color = contentColor.copy(alpha = 0.6f),
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws a 72dp circular image centred in an 84dp column. coverPath may be null, leaving only the
 * card background inside the border.
 */
@Composable
internal fun ArtistItem(
    artist: String,
    coverPath: String?,
    contentColor: Color,
    cardBgColor: Color,
    borderColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.width(84.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AsyncImage(
            model = coverPath,
            contentDescription = artist,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(cardBgColor)
                .border(1.dp, borderColor, CircleShape)
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(text = artist, color = contentColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * An artist tap: keeps a pending ToPlayer event from taking over, then opens the library.
 */
internal class ArtistCategoryClick(
    private val viewModel: MusicViewModel,
    private val onCategoryClick: () -> Unit
) : () -> Unit {
    /**
     * Suppression is set before onCategoryClick runs, so it is already in place when the library
     * navigation starts. As a class implementing () -> Unit, it can be passed wherever a plain
     * click lambda is expected.
     */
    override fun invoke() {
        viewModel.suppressPlayerNavigation()
        onCategoryClick()
    }
}

/**
 * Library size and the share of each quality level.
 */
@Composable
fun AssetStatsCard(
    stats: AssetStats,
    textColor: Color,
    secondaryTextColor: Color,
    accentColor: Color,
    cardColor: Color
) {
    // The header shows the total song count large, followed by the total size formatted by
    // FormatUtils.formatFileSize.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(cardColor)
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(text = "${stats.totalCount}", color = textColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.width(6.dp))
            Text(text = "首歌曲 · ${FormatUtils.formatFileSize(stats.totalSize)}", color = secondaryTextColor, fontSize = 13.sp)
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Four quality rows are built in fixed order, from Hi-Res down to standard. Each row pairs
        // its count with its ratio from AssetStats.
        listOf(
            Triple("Hi-Res", stats.hiResCount, stats.hiResRatio),
            Triple("SQ", stats.sqCount, stats.sqRatio),
            Triple("HQ", stats.hqCount, stats.hqRatio),
            Triple("标准", stats.stdCount, stats.stdRatio)
        ).forEach { (label, count, ratio) ->
            Row(modifier = Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // The fixed 52dp label width lines up the start of every bar, whatever the label
                // length.
                Text(text = label, color = secondaryTextColor, fontSize = 12.sp, modifier = Modifier.width(52.dp))
                // The ratio is clamped for drawing only, so 1.2 draws a full bar and -0.1 an empty
                // one. The count text beside it still shows the raw number.
                LinearProgressIndicator(
                    progress = { ratio.coerceIn(0f, 1f) },
                    color = accentColor,
                    trackColor = accentColor.copy(alpha = 0.15f),
                    modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp))
                )
                Text(text = "$count", color = secondaryTextColor, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}
