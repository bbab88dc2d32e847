/*
 * Renders the full-screen music player: PlayerScreen picks which song or queue to show from the
 * view models' state flows, and PlayerPageContent draws one song's page with its animated
 * background, its sheets and the chosen layout. PlayerScreen chooses between a pending song, a
 * black, loading or empty placeholder, a looping vertical pager over the current playlist, or a
 * single page for a song the playlist lacks. The pager and playback are kept in step by two
 * effects: one scrolls the pager when the playing song changes, and the other skips playback when
 * a swipe settles on a different song. Every page opens the one audio-effects sheet held by
 * PlayerScreen through a shared remembered callback, while each page owns its own more, queue,
 * album and metadata sheets. Blur is applied only on API 31 and above and is dropped while the
 * enter or exit transition runs.
 */
package com.mimetix.monomusic.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel
import com.mimetix.monomusic.ui.components.EditMetadataDialog
import com.mimetix.monomusic.ui.player.AudioEffectsBottomSheet
import com.mimetix.monomusic.ui.player.AlbumBottomSheet
import com.mimetix.monomusic.ui.player.ClassicPlayerContent
import com.mimetix.monomusic.ui.player.ImmersivePlayerContent
import com.mimetix.monomusic.ui.player.PlayerMoreSheet
import com.mimetix.monomusic.ui.theme.rememberBackgroundGlowStyle
import com.mimetix.monomusic.utils.SettingsManager

@OptIn(ExperimentalFoundationApi::class, ExperimentalAnimationApi::class, ExperimentalSharedTransitionApi::class)
@Composable
fun PlayerScreen(
    viewModel: MusicViewModel,
    libraryViewModel: LibraryViewModel,
    playerViewModel: PlayerViewModel,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    // Each flow is collected as Compose state, so any emission recomposes this screen and
    // re-evaluates the branch chosen further down.
    val currentPlaylist by playerViewModel.currentPlaylist.collectAsState()
    val nowPlaying by playerViewModel.currentSong.collectAsState()
    val pendingSong by viewModel.pendingSong.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val playerSurfaceColor by playerViewModel.playerSurfaceColor.collectAsState()

    // 待播歌曲与当前歌曲不同时，优先展示待播歌曲
    val currentSongId = nowPlaying?.id
    val pendingSongId = pendingSong?.id
    // A pending song only takes over while its id differs from the playing one. Example: playing
    // id 7 and pending id 9 shows song 9; once the current id becomes 9 this turns false and the
    // effect below clears the pending song.
    val showPendingSong = pendingSongId != null && pendingSongId != currentSongId
    val displaySong = if (showPendingSong) pendingSong else nowPlaying
    
    // 播放列表中是否包含当前播放歌曲
    val isPlaylistSynced = remember(currentPlaylist, currentSongId) {
        // Recomputed only when the playlist or the current id changes; it is false whenever
        // nothing plays, so an empty queue never counts as synced.
        currentSongId != null && currentPlaylist.any { it.id == currentSongId }
    }

    // Fades the outer background over 1000 ms whenever the view model publishes a new surface
    // color, instead of switching at once.
    val animatedSurfaceColor by animateColorAsState(
        targetValue = playerSurfaceColor,
        animationSpec = tween(1000),
        label = "SurfaceColor"
    )

    // 音效调节 Sheet 状态
    var showEqSheet by remember { mutableStateOf(false) }
    // Colors handed over by whichever page opened the audio-effects sheet; the defaults apply only
    // until the first request.
    var eqSheetContentColor by remember { mutableStateOf(Color.White) }
    var eqSheetContainerColor by remember { mutableStateOf(Color(0xFF151515)) }
    // The tallest equalizer height measured so far. It only grows, so reopening the sheet keeps
    // that height and the sheet does not jump.
    var eqSheetMaxHeightPx by remember { mutableStateOf(0) }

    // Remembered without keys, so every pager page receives the same lambda instance; it only
    // writes the state holders above, which opens the sheet in the caller's colors.
    val onAudioEffectRequest: (Color, Color) -> Unit = remember {
        { contentColor, containerColor -> 
            eqSheetContentColor = contentColor
            eqSheetContainerColor = containerColor
            showEqSheet = true 
        }
    }

    // Runs the IntentSender requests emitted by the view model; only an OK result refreshes the
    // music list, and any other result code is ignored.
    val writePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartIntentSenderForResult()
    ) { res ->
        if (res.resultCode == android.app.Activity.RESULT_OK) {
            viewModel.refreshMusic()
        }
    }

    // Keyed on Unit, so one collector lives as long as this screen is composed and launches each
    // emitted PendingIntent in turn through the launcher created above.
    LaunchedEffect(Unit) {
        viewModel.pendingWriteRequest.collect { pendingIntent ->
            val request = IntentSenderRequest.Builder(pendingIntent).build()
            writePermissionLauncher.launch(request)
        }
    }

    // Runs whenever either id changes and drops the pending song once the player reports it as
    // current, so showPendingSong stays false afterwards and the queue pager takes over again.
    LaunchedEffect(currentSongId, pendingSongId) {
        if (pendingSongId != null && pendingSongId == currentSongId) {
            viewModel.clearPendingSong()
        }
    }

    // The sheet sits outside the pager, so it stays open while pages scroll underneath it.
    if (showEqSheet) {
        AudioEffectsBottomSheet(
            minSheetHeightPx = eqSheetMaxHeightPx,
            onMeasureEqHeight = { if (it > eqSheetMaxHeightPx) eqSheetMaxHeightPx = it },
            containerColor = eqSheetContainerColor,
            contentColor = eqSheetContentColor,
            playerViewModel = playerViewModel,
            onDismiss = { showEqSheet = false }
        )
    }

    Box(
        modifier = Modifier.fillMaxSize().background(animatedSurfaceColor),
        contentAlignment = Alignment.Center
    ) {
        // 直接从状态流读取是否启用
        val playerFollowTheme by SettingsManager.playerFollowTheme.collectAsState()
        // True for the whole enter or exit animation of the surrounding AnimatedVisibility,
        // including the frame where the target state has already changed but the transition is not
        // yet running.
        val isTransitioning =
            animatedVisibilityScope.transition.isRunning ||
                    animatedVisibilityScope.transition.currentState != animatedVisibilityScope.transition.targetState

        // 渲染高斯模糊背景
        AnimatedVisibility(
            visible = playerFollowTheme, // 根据是否启用来显示
            enter = fadeIn(tween(1000)),
            exit = fadeOut(tween(1000))
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                AsyncImage(
                    model = displaySong?.albumArtUri,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // RenderEffect exists only from API 31; below that, or during a
                            // transition, the cover is drawn unblurred at half opacity.
                            renderEffect = if (!isTransitioning && android.os.Build.VERSION.SDK_INT >= 31) {
                                android.graphics.RenderEffect.createBlurEffect(
                                    120f, 120f, android.graphics.Shader.TileMode.CLAMP
                                ).asComposeRenderEffect()
                            } else null
                            alpha = 0.5f
                        },
                    contentScale = ContentScale.Crop
                )
                // A 35% black layer over the half-transparent cover darkens it before the pages
                // are drawn on top.
                Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
            }
        }

        // Decides below whether the empty state shows a spinner or the no-song message.
        val isInitialized by viewModel.isInitialized.collectAsState()

        // A pending song is shown alone as a single page, with a one-item list as its queue, and
        // is marked as the current target although it is not yet playing.
        if (showPendingSong && pendingSong != null) {
            PlayerPageContent(
                song = pendingSong!!,
                viewModel = viewModel,
                libraryViewModel = libraryViewModel,
                playerViewModel = playerViewModel,
                playableSongs = listOf(pendingSong!!),
                sharedTransitionScope = sharedTransitionScope,
                animatedVisibilityScope = animatedVisibilityScope,
                isCurrentTarget = true,
                parallaxOffset = 0f,
                onAudioEffectRequest = onAudioEffectRequest
            )
        } else if (currentPlaylist.isEmpty() && nowPlaying == null) {
            // No queue and no song, but a last song id other than -1L is stored: shows a plain
            // black surface instead of the loading or empty message.
            if (SettingsManager.lastSongId.value != -1L) {
                Box(modifier = Modifier.fillMaxSize().background(Color.Black))
            } else if (!isInitialized) {
                // Before initialization finishes, shows a spinner with the queue-sync message.
                Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color.White)
                        Spacer(Modifier.height(16.dp))
                        Text(text = "同步队列中...", color = Color.White.copy(0.5f))
                    }
                }
            } else {
                // Initialized with neither song nor queue: shows the muted note icon and the empty
                // message.
                Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.MusicNote, null, Modifier.size(48.dp), tint = Color.White.copy(0.2f))
                        Spacer(Modifier.height(16.dp)); Text(text = "暂无播放歌曲", color = Color.White.copy(0.5f))
                    }
                }
            }
        } else if (currentPlaylist.isNotEmpty() && isPlaylistSynced || nowPlaying == null) {
            // Reached when the queue contains the playing song, or when nothing plays but the
            // queue is non-empty, because && binds tighter than || and the fully empty case was
            // handled above.
            val initialIndex = remember(currentPlaylist) { 
                // Position of the playing song in the queue, or -1 when nothing plays or the song
                // is absent; -1 starts the pager on the first song.
                val idx = nowPlaying?.let { current -> currentPlaylist.indexOfFirst { it.id == current.id } } ?: -1
                val middle = 1000000 / 2
                // Rounds the middle of the 1000000 virtual pages down to a multiple of the queue
                // size and adds the index, so page % size equals the song's index with room to
                // swipe far in both directions. Example: size 3, index 2: 500000 % 3 = 2, so
                // 500000 - 2 + 2 = 500000, and 500000 % 3 = 2.
                middle - (middle % currentPlaylist.size) + (if (idx == -1) 0 else idx)
            }
            // 列表长度变化时重建分页状态
            val pagerState = key(currentPlaylist.size) {
                // The pager is recreated only when the queue length changes, because initialPage
                // is read only on creation; a reordered queue of the same length keeps the old
                // pager and relies on the sync effect below. An empty queue gives zero pages.
                rememberPagerState(initialPage = initialIndex, pageCount = { if(currentPlaylist.isEmpty()) 0 else 1000000 })
            }

            // Moves the pager to the playing song when it or the queue changes, jumping without
            // animation.
            LaunchedEffect(nowPlaying?.id, currentPlaylist) {
                if (nowPlaying != null && currentPlaylist.isNotEmpty()) {
                    val targetIndex = currentPlaylist.indexOfFirst { it.id == nowPlaying?.id }
                    if (targetIndex != -1) {
                        val currentPage = pagerState.currentPage
                        val currentInList = currentPage % currentPlaylist.size
                        if (targetIndex != currentInList) {
                            // The difference can be negative, so the jump stays inside the block
                            // of size pages holding the current page. Example: size 3, page 500001
                            // maps to index 0; target index 2 gives diff 2 and page 500003, which
                            // maps to 2.
                            val diff = targetIndex - currentInList
                            pagerState.scrollToPage(currentPage + diff)
                        }
                    }
                }
            }

            val currentPage = pagerState.currentPage
            val isScrolling = pagerState.isScrollInProgress
            // Keyed on page and scroll flag so it re-runs when a swipe settles; it re-reads the
            // live scroll state to ignore pages passed mid-fling, and skips only when the settled
            // page maps to a song other than the playing one, so the programmatic scroll above
            // does not trigger a skip.
            LaunchedEffect(currentPage, isScrolling) {
                if (!pagerState.isScrollInProgress && currentPlaylist.isNotEmpty()) {
                    val newIndex = pagerState.currentPage % currentPlaylist.size
                    val newSong = currentPlaylist.getOrNull(newIndex)
                    if (newSong != null && newSong.id != nowPlaying?.id) {
                        playerViewModel.skipToIndex(newIndex)
                    }
                }
            }

            VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                if (currentPlaylist.isNotEmpty()) {
                    // Maps the virtual page back to a queue index, so every page wraps around the
                    // list.
                    val index = page % currentPlaylist.size
                    PlayerPageContent(
                        song = currentPlaylist[index],
                        viewModel = viewModel,
                        libraryViewModel = libraryViewModel,
                        playerViewModel = playerViewModel,
                        playableSongs = currentPlaylist,
                        sharedTransitionScope = sharedTransitionScope,
                        animatedVisibilityScope = animatedVisibilityScope,
                        isCurrentTarget = nowPlaying != null && currentPlaylist[index].id == nowPlaying!!.id,
                        parallaxOffset = pagerState.currentPage - page + pagerState.currentPageOffsetFraction,
                        onAudioEffectRequest = onAudioEffectRequest
                    )
                }
            }
        } else {
            // Reached only with a playing song that the queue lacks or with an empty queue, so
            // nowPlaying is non-null here; the song is shown as a one-song page.
            PlayerPageContent(
                song = nowPlaying!!,
                viewModel = viewModel,
                libraryViewModel = libraryViewModel,
                playerViewModel = playerViewModel,
                playableSongs = listOf(nowPlaying!!),
                sharedTransitionScope = sharedTransitionScope,
                animatedVisibilityScope = animatedVisibilityScope,
                isCurrentTarget = true,
                parallaxOffset = 0f,
                onAudioEffectRequest = onAudioEffectRequest
            )
        }
    }
}

/**
 * Draws one song's page: it reads playback and theme state, derives the content, overlay and sheet
 * colors, hosts this page's more, queue, album and metadata sheets, and hands the controls to the
 * immersive or classic layout. Several pages can be composed at once in the pager, so
 * isCurrentSong and isCurrentTarget tell them apart.
 */
@OptIn(ExperimentalSharedTransitionApi::class, ExperimentalAnimationApi::class)
@Composable
fun PlayerPageContent(
    song: Song,
    viewModel: MusicViewModel,
    libraryViewModel: LibraryViewModel,
    playerViewModel: PlayerViewModel,
    playableSongs: List<Song>,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    isCurrentTarget: Boolean,
    parallaxOffset: Float = 0f,
    onAudioEffectRequest: (Color, Color) -> Unit
) {
    // Collected per page, so each pager page compares its own song against the live current song.
    val nowPlaying by playerViewModel.currentSong.collectAsState()
    val isPlaying by playerViewModel.isPlaying.collectAsState()
    val themeColors by playerViewModel.themeColors.collectAsState()
    val themeColor by playerViewModel.themeColorFlow.collectAsState()
    
    // 追踪转场状态
    val animatedVisibilityState = animatedVisibilityScope.transition
    // Same transition test as in PlayerScreen; while it holds, layouts and the queue sheet are
    // told nothing is playing and the background blur is switched off.
    val isTransitioning = animatedVisibilityState.isRunning || 
                          animatedVisibilityState.currentState != animatedVisibilityState.targetState

    val blurIntensity by SettingsManager.blurIntensity.collectAsState()
    // Supplies the overlay alpha, the radius and alpha adjustments and the blur radius used by the
    // glow drawing below.
    val playerStyle = rememberBackgroundGlowStyle(blurIntensity, 0.58f, 0.22f, 160.dp)
    // 动态获取当前主题模式，判断是否为夜间模式
    val themeMode by SettingsManager.themeMode.collectAsState()
    val systemInDarkTheme = isSystemInDarkTheme()
    // Explicit light or dark settings override the system; SYSTEM follows isSystemInDarkTheme.
    val isDarkMode = when (themeMode) {
        SettingsManager.ThemeMode.SYSTEM -> systemInDarkTheme
        SettingsManager.ThemeMode.LIGHT -> false
        SettingsManager.ThemeMode.DARK -> true
    }

    val playerFollowTheme by SettingsManager.playerFollowTheme.collectAsState()

    val isCoverLight by playerViewModel.isCoverLight.collectAsState()

    // 跟随主题、浅色模式且封面偏亮时使用浅色播放页
    val isLightPlayer = playerFollowTheme && !isDarkMode && isCoverLight

    // 浅色播放页：取主题色色相，饱和度限制在 0.2..0.4，亮度固定为 0.18
    val adaptiveContentColor = if (isLightPlayer) {
        // Packs the Compose color into an ARGB int for the platform HSV conversion; each channel
        // is scaled from 0..1 to 0..255 and truncated.
        val hsv = FloatArray(3)
        android.graphics.Color.colorToHSV(
            android.graphics.Color.argb(
                (themeColor.alpha * 255).toInt(),
                (themeColor.red * 255).toInt(),
                (themeColor.green * 255).toInt(),
                (255 * themeColor.blue).toInt()
            ), hsv
        )
        
        // Example: a saturation of 0.9 becomes 0.4 and 0.05 becomes 0.2, so the dark text keeps
        // only a muted tint of the theme hue.
        hsv[1] = hsv[1].coerceIn(0.2f, 0.4f)
        // 0.18f 为哑光深色
        hsv[2] = 0.18f 
        
        // HSVToColor with no alpha argument returns an opaque color, so the theme color's alpha is
        // not carried over.
        Color(android.graphics.Color.HSVToColor(hsv))
    } else {
        Color.White
    }
    
    // Eases content-color changes over 800 ms, for example when a brighter cover switches the page
    // to the light style.
    val animatedAdaptiveColor by animateColorAsState(
        targetValue = adaptiveContentColor,
        animationSpec = tween(800),
        label = "AdaptiveContentColor"
    )

    // In the light style a white layer at the style's overlay alpha lightens the glow; otherwise
    // the overlay box draws nothing.
    val adaptiveOverlay = if (isLightPlayer) {
        Color.White.copy(alpha = playerStyle.overlayAlpha)
    } else {
        Color.Transparent
    }

    // Fallback colors fill in when themeColors has fewer than three entries, so an empty list
    // still gives a dark gradient.
    val animatedColor1 by animateColorAsState(themeColors.getOrElse(0) { Color.DarkGray }, tween(800), label = "BgColor1")
    val animatedColor2 by animateColorAsState(themeColors.getOrElse(1) { Color.Black }, tween(800), label = "BgColor2")
    val animatedColor3 by animateColorAsState(themeColors.getOrElse(2) { Color.Gray }, tween(800), label = "BgColor3")
    val animatedThemeColor by animateColorAsState(themeColor, tween(600), label = "ThemeColor")

    // 弹窗容器色：在基底色上混入少量主题色
    val sheetContainerColor = if (isLightPlayer) {
        // Mixes 8% of the theme color into white for light pages and 18% into near-black for dark
        // pages; using the animated theme color makes the sheets fade along with it.
        lerp(Color.White, animatedThemeColor, 0.08f)
    } else {
        lerp(Color(0xFF101010), animatedThemeColor, 0.18f)
    }

    val playerLayout by SettingsManager.playerLayout.collectAsState()

    // True only on the page whose song is playing; neighbouring pager pages get false.
    val isCurrentSong = nowPlaying?.id == song.id

    var keepScreenOn by remember { mutableStateOf(false) }
    val view = androidx.compose.ui.platform.LocalView.current
    // Keyed on both flags: when either changes, the previous run is disposed first and clears the
    // view flag only if that run had set it, so a page that never asked for it never switches it
    // off.
    DisposableEffect(keepScreenOn, isCurrentSong) {
        val shouldKeepScreenOn = keepScreenOn && isCurrentSong
        if (shouldKeepScreenOn) view.keepScreenOn = true
        onDispose { if (shouldKeepScreenOn) view.keepScreenOn = false }
    }

    var showMoreSheet by remember { mutableStateOf(false) }
    var showMetadataDialog by remember { mutableStateOf(false) }
    var showAlbumSheet by remember { mutableStateOf(false) }
    var showQueueSheet by remember { mutableStateOf(false) }
    // Queries the album only while the sheet is open; when it closes or the album name changes,
    // the remembered flow is replaced and the list restarts from the empty initial value.
    val albumSongs by remember(showAlbumSheet, song.album) {
        if (showAlbumSheet) libraryViewModel.getSongsInAlbum(song.album) else kotlinx.coroutines.flow.flowOf(emptyList())
    }.collectAsState(initial = emptyList())

    if (showMoreSheet) {
        PlayerMoreSheet(
            song = song,
            onDismissRequest = { showMoreSheet = false },
            onEditMetadata = { showMetadataDialog = true; showMoreSheet = false },
            viewModel = viewModel,
            libraryViewModel = libraryViewModel,
            playerViewModel = playerViewModel,
            contentColor = animatedAdaptiveColor,
            accentColor = sheetContainerColor
        )
    }

    if (showQueueSheet) {
        // Lists playableSongs, which is the full queue on pager pages and a single song on
        // standalone pages.
        QueueBottomSheet(
            songs = playableSongs,
            currentSongId = nowPlaying?.id,
            isPlaying = isPlaying && !isTransitioning,
            onSongClick = { viewModel.playSong(it, isUserClick = false); showQueueSheet = false },
            onPlayNext = { playerViewModel.playSongNext(it) },
            onMoveToTop = { playerViewModel.moveSongToQueueTop(it) },
            onClearKeepCurrent = { playerViewModel.clearQueueKeepCurrent() },
            onDismiss = { showQueueSheet = false }, 
            contentColor = animatedAdaptiveColor,
            containerColor = sheetContainerColor
        )
    }

    if (showAlbumSheet) {
        // A tap plays the loaded album list from the tapped position, then closes the sheet.
        AlbumBottomSheet(
            albumName = song.album,
            songs = albumSongs,
            onDismissRequest = { showAlbumSheet = false },
            onSongClick = { index -> 
                libraryViewModel.playAlbum(albumSongs, index)
                showAlbumSheet = false 
            },
            contentColor = animatedAdaptiveColor,
            accentColor = sheetContainerColor
        )
    }

    if (showMetadataDialog) {
        // Title, artist, album, genre, year and track number go to the metadata update, while the
        // lyric offset goes to the player view model on its own; the dialog uses the dark style
        // unless the page is light.
        EditMetadataDialog(
            song = song,
            onDismiss = { showMetadataDialog = false },
            onSave = { title, artist, album, genre, year, trackNum, lyricOffset ->
                viewModel.updateSongMetadata(song, title, artist, album, genre, year, trackNum)
                playerViewModel.updateLyricOffset(lyricOffset)
                showMetadataDialog = false
            },
            isSystemInDarkTheme = !isLightPlayer
        )
    }

    // Clipping keeps the glow circles, whose radii start from up to 1.8 times the page width and
    // whose centers shift with parallax, from drawing over neighbouring pager pages.
    Box(modifier = Modifier
        .fillMaxSize()
        .graphicsLayer { clip = true }, contentAlignment = Alignment.TopStart) {
        // 背景渐变球逻辑
        if (playerLayout != SettingsManager.PlayerLayout.IMMERSIVE) {
            // The animated glow is drawn only for non-immersive layouts; the immersive layout gets
            // the overlay and its own content only.
            val infiniteTransition =
                androidx.compose.animation.core.rememberInfiniteTransition(label = "FluidBackground")

            // Each blob coordinate is a fraction of the page size that sweeps linearly between two
            // values and back; the periods of 8, 12, 15 and 9 seconds differ, so the blobs drift
            // out of step.
            val blobPositionX1 by infiniteTransition.animateFloat(
                initialValue = 0.2f, targetValue = 0.8f,
                animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                    animation = androidx.compose.animation.core.tween(
                        8000,
                        easing = androidx.compose.animation.core.LinearEasing
                    ), repeatMode = androidx.compose.animation.core.RepeatMode.Reverse
                ), label = ""
            )
            val blobPositionY1 by infiniteTransition.animateFloat(
                initialValue = 0.3f, targetValue = 0.7f,
                animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                    animation = androidx.compose.animation.core.tween(
                        12000,
                        easing = androidx.compose.animation.core.LinearEasing
                    ), repeatMode = androidx.compose.animation.core.RepeatMode.Reverse
                ), label = ""
            )
            // The second blob moves from 0.7 down to 0.1 of the width and back, against the first.
            val blobPositionX2 by infiniteTransition.animateFloat(
                initialValue = 0.7f, targetValue = 0.1f,
                animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                    animation = androidx.compose.animation.core.tween(
                        15000,
                        easing = androidx.compose.animation.core.LinearEasing
                    ), repeatMode = androidx.compose.animation.core.RepeatMode.Reverse
                ), label = ""
            )
            val blobPositionY2 by infiniteTransition.animateFloat(
                initialValue = 0.2f, targetValue = 0.9f,
                animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                    animation = androidx.compose.animation.core.tween(
                        9000,
                        easing = androidx.compose.animation.core.LinearEasing
                    ), repeatMode = androidx.compose.animation.core.RepeatMode.Reverse
                ), label = ""
            )

            // 三层光斑，各层半径按传入倍数缩放
            val drawGlow = { scope: DrawScope, radiusScale1: Float, radiusScale2: Float, radiusScale3: Float ->
                with(scope) {
                    // The draw scope is passed in explicitly so one lambda serves both Canvas
                    // variants below with different radius scales.
                    val width = size.width
                    val height = size.height
                    
                    // 随翻页进度产生的横向视差
                    val parallaxX = width * parallaxOffset * 0.2f

                    // 第一层：主色
                    val x1 = width * blobPositionX1 + parallaxX
                    // All three layers shift by the same parallax, a fifth of the width per page
                    // of offset. Example: width 1080 and offset -0.7 move every center by -151.2
                    // px.
                    val y1 = height * blobPositionY1
                    val r1 = playerStyle.radius(width * radiusScale1)
                    // Each layer is a radial gradient from its color to transparent, filling a
                    // circle of the same radius, so its edge fades out.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                animatedColor1.copy(alpha = playerStyle.alpha(0.6f)),
                                Color.Transparent
                            ),
                            center = Offset(x1, y1), radius = r1
                        ),
                        radius = r1, center = Offset(x1, y1)
                    )

                    // 第二层：辅色
                    val x2 = width * blobPositionX2 + parallaxX
                    val y2 = height * blobPositionY2
                    val r2 = playerStyle.radius(width * radiusScale2)
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                animatedColor2.copy(alpha = playerStyle.alpha(0.5f)),
                                Color.Transparent
                            ),
                            center = Offset(x2, y2), radius = r2
                        ),
                        radius = r2, center = Offset(x2, y2)
                    )

                    // 第三层：与第一层反向运动
                    val x3 = width * (1f - blobPositionX1) + parallaxX
                    // The third layer mirrors blob 1 horizontally and blob 2 vertically. Example:
                    // X1 at 0.2 and Y2 at 0.9 put it at 0.8 of the width and 0.1 of the height.
                    val y3 = height * (1f - blobPositionY2)
                    val r3 = playerStyle.radius(width * radiusScale3)
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                animatedColor3.copy(alpha = playerStyle.alpha(0.4f)),
                                Color.Transparent
                            ),
                            center = Offset(x3, y3), radius = r3
                        ),
                        radius = r3, center = Offset(x3, y3)
                    )
                }
            }

            // S is API 31, where RenderEffect blur exists; there the glow is blurred by the
            // style's radius and drawn with radius scales 1.5, 1.2 and 1.0, while older versions
            // draw unblurred gradients at 1.8, 1.5 and 1.2.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val radiusPx = with(LocalDensity.current) { playerStyle.blurRadius.toPx() }
                Canvas(modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Blur is skipped during the enter or exit transition and when the style
                        // radius is zero.
                        if (!isTransitioning && radiusPx > 0f) {
                            this.renderEffect =
                                android.graphics.RenderEffect.createBlurEffect(
                                    radiusPx,
                                    radiusPx,
                                    android.graphics.Shader.TileMode.CLAMP
                                )
                                    .asComposeRenderEffect()
                        }
                    }) { drawGlow(this, 1.5f, 1.2f, 1.0f) }
            } else Canvas(modifier = Modifier.fillMaxSize()) { drawGlow(this, 1.8f, 1.5f, 1.2f) }
        }

        // Drawn above the glow and below the controls in both layouts.
        Box(modifier = Modifier.fillMaxSize().background(adaptiveOverlay))

        // Both layouts take the same positional arguments, except that the classic one also
        // receives the shared-transition scopes; the last two are the content color and whether
        // the page uses the dark style.
        if (playerLayout == SettingsManager.PlayerLayout.IMMERSIVE) {
            ImmersivePlayerContent(
                song,
                viewModel,
                playerViewModel,
                isCurrentSong,
                isCurrentTarget,
                isPlaying && !isTransitioning,
                animatedThemeColor,
                listOf(animatedColor1, animatedColor2, animatedColor3),
                keepScreenOn,
                { keepScreenOn = it },
                { showMoreSheet = true },
                { showQueueSheet = true },
                { showAlbumSheet = true },
                onAudioEffectRequest,
                animatedAdaptiveColor,
                !isLightPlayer
            )
        } else {
            ClassicPlayerContent(
                song,
                viewModel,
                playerViewModel,
                sharedTransitionScope,
                animatedVisibilityScope,
                isCurrentSong,
                isCurrentTarget,
                isPlaying && !isTransitioning,
                animatedThemeColor,
                listOf(animatedColor1, animatedColor2, animatedColor3),
                keepScreenOn,
                { keepScreenOn = it },
                { showMoreSheet = true },
                { showQueueSheet = true },
                { showAlbumSheet = true },
                onAudioEffectRequest,
                animatedAdaptiveColor,
                !isLightPlayer
            )
        }
    }
}
