/*
 * Builds the app's single-activity frame: a NavHost with the four Route destinations sits above a
 * bottom area made of a mini player and the navigation bar, with an expand overlay drawn on top of
 * both and the update dialog alongside. One PlayerTransitionController is remembered here and
 * drives three things: the nav bar slide, the overlay's growth from the mini player's cover, and
 * the collapse when the player route is left. Tab switches go through navigateTo, which also
 * records click times that the navigation-event collector and the content area's pointer handler
 * read. UpdateDialog keeps its own download state and only hides itself while a background
 * download keeps running.
 */
package com.mimetix.monomusic

import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import coil.compose.AsyncImage
import com.mimetix.monomusic.enums.Route
import com.mimetix.monomusic.ui.ExploreViewModel
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel
import com.mimetix.monomusic.ui.animation.PlayerExpandOverlay
import com.mimetix.monomusic.ui.animation.PlayerTransitionController
import com.mimetix.monomusic.ui.animation.PlayerTransitionState
import com.mimetix.monomusic.ui.animation.navBarSlideAnimation
import com.mimetix.monomusic.ui.screens.ExploreScreen
import com.mimetix.monomusic.ui.screens.MusicListScreen
import com.mimetix.monomusic.ui.screens.PlayerScreen
import com.mimetix.monomusic.ui.screens.SettingsScreen
import com.mimetix.monomusic.utils.UpdateManager
import kotlinx.coroutines.launch

/**
 * The app's frame: the four destinations of Route, the bottom bar, the mini player that expands
 * into the player, and the update dialog.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun MainApp() {
    val context = LocalContext.current
    // Used below to turn the cover's root-pixel position and radius into Dp for the overlay.
    val density = LocalDensity.current
    // Taken here, outside the destinations, so every screen shares the activity's instances.
    val musicViewModel: MusicViewModel = viewModel()
    // All four are fetched at this level and handed down explicitly, so each screen gets the same
    // instances instead of creating its own.
    val libraryViewModel: LibraryViewModel = viewModel()
    val playerViewModel: PlayerViewModel = viewModel()
    val exploreViewModel: ExploreViewModel = viewModel()

    // The current route string is read on every back stack change and drives the effects, the
    // selected tab and whether the bottom area is shown.
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    // Written by navigateTo with the click time and shared with NavigationEventCollector, which
    // receives the same state holder.
    val lastBottomNavClickAt = remember { mutableLongStateOf(0L) }
    // navigateTo sets this 300 ms into the future; the holder is passed to the content area's
    // pointer handler.
    val blockContentClicksUntil = remember { mutableLongStateOf(0L) }
    // Remembered so the transition state and animation progress survive recomposition; the
    // effects, the nav bar modifier, the mini player click and the overlay all use this one
    // instance.
    val transitionController = remember { PlayerTransitionController() }

    // The library is read from the device on every start (the permission is granted here).
    LaunchedEffect(musicViewModel) { musicViewModel.refreshMusic() }

    LaunchedEffect(musicViewModel, navController) {
        // Keyed on both objects, so collection restarts only if the view model or the nav
        // controller changes; collect suspends for as long as the effect lives.
        musicViewModel.navigationEvent.collect(NavigationEventCollector(lastBottomNavClickAt, navController))
    }

    // Leaving the player returns the expand transition to its start.
    LaunchedEffect(currentRoute) {
        // Routes are registered as Route.toString(), so the comparison is by string; for example,
        // backing out of the player while the state is still EXPANDED collapses it here.
        if (currentRoute != Route.PLAYER.toString() && transitionController.state == PlayerTransitionState.EXPANDED) {
            transitionController.completeCollapse()
        }
    }
    // Restarts whenever the progress read during composition changes, pushing each new value into
    // the nav bar offset and the content visibility.
    LaunchedEffect(transitionController.animationProgress) {
        transitionController.updateNavBarOffset(transitionController.animationProgress)
        transitionController.updateContentVisibility(transitionController.animationProgress)
    }

    // Each collectAsState recomposes MainApp when its flow emits, which refreshes the mini player
    // row and the overlay colours.
    val currentSong by playerViewModel.currentSong.collectAsState()
    val isPlaying by playerViewModel.isPlaying.collectAsState()
    val themeColor by playerViewModel.themeColorFlow.collectAsState()
    val themeColors by playerViewModel.themeColors.collectAsState()

    // Centre and radius of the mini player's cover, where the expansion starts.
    val coverCenter = remember { mutableStateOf(Offset.Zero) }
    // In root pixels; set together with coverCenter from the cover's layout callback.
    val coverRadius = remember { mutableFloatStateOf(0f) }

    // elapsedRealtime is monotonic, so wall-clock changes cannot skew the windows; for example, a
    // tap at 10000 ms blocks content clicks until 10300 ms.
    val navigateTo: (Route) -> Unit = { route ->
        val now = SystemClock.elapsedRealtime()
        lastBottomNavClickAt.longValue = now
        blockContentClicksUntil.longValue = now + 300L
        navController.navigate(route.toString()) {
            // Popping to the start destination with saveState keeps the back stack at most one tab
            // deep and saves the tab being left, so restoreState can bring it back later.
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            // Tapping the tab already shown does not push a second copy of it.
            launchSingleTop = true
            restoreState = true
        }
    }

    // Later children of this Box draw above earlier ones, which is why the overlay comes after the
    // Column.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives the NavHost whatever height the bottom area leaves; when that area
            // is removed on the player route, the NavHost fills the column.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .pointerInput(Unit, BlockContentClickHandler(blockContentClicksUntil))
            ) {
                // Provides the shared-transition scope that Explore and Player receive; Library
                // and Settings do not take part.
                SharedTransitionLayout {
                    // Every route here, in navigate calls and in comparisons, is the same
                    // Route.toString() string, so these must stay in step.
                    NavHost(navController = navController, startDestination = Route.EXPLORE.toString()) {
                        composable(Route.EXPLORE.toString()) {
                            // A category tap switches to the Library tab through navigateTo, so it
                            // is treated like a bottom bar tap.
                            ExploreScreen(
                                viewModel = musicViewModel,
                                exploreViewModel = exploreViewModel,
                                playerViewModel = playerViewModel,
                                libraryViewModel = libraryViewModel,
                                sharedTransitionScope = this@SharedTransitionLayout,
                                onCategoryClick = { navigateTo(Route.LIBRARY) }
                            )
                        }
                        composable(Route.LIBRARY.toString()) {
                            MusicListScreen(musicViewModel, libraryViewModel, exploreViewModel, playerViewModel)
                        }
                        // Inside composable, this is the destination's animated scope, passed as
                        // the player's animatedVisibilityScope.
                        composable(Route.PLAYER.toString()) {
                            PlayerScreen(
                                viewModel = musicViewModel,
                                libraryViewModel = libraryViewModel,
                                playerViewModel = playerViewModel,
                                sharedTransitionScope = this@SharedTransitionLayout,
                                animatedVisibilityScope = this
                            )
                        }
                        composable(Route.SETTINGS.toString()) {
                            SettingsScreen(musicViewModel, libraryViewModel)
                        }
                    }
                }
            }

            // The mini player and bottom bar are removed from composition entirely while the
            // player route is shown.
            if (currentRoute != Route.PLAYER.toString()) {
                // The slide reads the controller's nav bar offset, which the progress effect above
                // keeps updated.
                Column(modifier = Modifier.navBarSlideAnimation(transitionController)) {
                    // With no current song only the navigation bar shows.
                    currentSong?.let { song ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.06f))
                                .clickable {
                                    // Navigation is passed to the controller as a callback rather
                                    // than run directly by the click.
                                    transitionController.startExpansion {
                                        // launchSingleTop keeps a repeated tap from stacking a
                                        // second player entry.
                                        navController.navigate(Route.PLAYER.toString()) { launchSingleTop = true }
                                    }
                                }
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A user-set cover wins over the MediaStore album art; themeColor
                            // shows behind the circle while loading or when no image loads.
                            AsyncImage(
                                model = song.customCoverUri ?: song.albumArtUri,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .size(44.dp)
                                    .clip(CircleShape)
                                    .background(themeColor)
                                    .onGloballyPositioned { coords ->
                                        val bounds = coords.boundsInRoot()
                                        // Root coordinates match the full-screen overlay; for
                                        // example, a 44 dp cover at density 3 is 132 px wide,
                                        // giving a 66 px radius, which becomes 22 dp again in the
                                        // overlay.
                                        coverCenter.value = bounds.center
                                        coverRadius.floatValue = bounds.width / 2f
                                    }
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                            // The weighted text column takes the remaining width, so long titles
                            // ellipsize instead of pushing the play button off the row.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = song.title,
                                    color = MaterialTheme.colorScheme.onBackground,
                                    fontSize = 14.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text(
                                    text = song.artist,
                                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // The button handles its own click, so toggling playback does not also
                            // trigger the row's expand.
                            IconButton(onClick = { playerViewModel.togglePlay() }) {
                                Icon(
                                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.onBackground
                                )
                            }
                        }
                    }
                    NavigationBar {
                        // Player has no tab; each triple is destructured into route, icon and
                        // label, and an item is selected when its route string equals the current
                        // one.
                        listOf(
                            Triple(Route.EXPLORE, Icons.Default.Explore, "发现"),
                            Triple(Route.LIBRARY, Icons.Default.LibraryMusic, "音乐库"),
                            Triple(Route.SETTINGS, Icons.Default.Settings, "设置")
                        ).forEach { (route, icon, label) ->
                            NavigationBarItem(
                                selected = currentRoute == route.toString(),
                                onClick = { navigateTo(route) },
                                icon = { Icon(icon, contentDescription = label) },
                                label = { Text(label) }
                            )
                        }
                    }
                }
            }
        }

        // with(density) brings Float.toDp into scope for the pixel values.
        with(density) {
            // Drawn last in the Box so it covers the content and the bottom bar while it grows
            // from the cover's centre and radius.
            PlayerExpandOverlay(
                controller = transitionController,
                themeColor = themeColor,
                themeColors = themeColors,
                buttonCenterX = coverCenter.value.x.toDp(),
                buttonCenterY = coverCenter.value.y.toDp(),
                buttonRadius = coverRadius.floatValue.toDp()
            )
        }
    }

    // Lives outside the Box; AlertDialog opens its own window, so where it sits here does not
    // affect layout.
    UpdateDialog(musicViewModel)
}

/**
 * Shows a found update; "更新" downloads the APK with progress, "后台下载" moves the download to
 * the notification.
 */
@Composable
private fun UpdateDialog(musicViewModel: MusicViewModel) {
    // Needed for the notification service and for downloadApk.
    val context = LocalContext.current
    // Tied to this composable, so the download coroutine is cancelled only when UpdateDialog
    // leaves composition, not when it hides itself.
    val scope = rememberCoroutineScope()
    val updateInfo by musicViewModel.updateInfo.collectAsState()
    // Holds a fraction between 0 and 1; the text shows it as a truncated percentage.
    val downloadProgress = remember { mutableFloatStateOf(0f) }
    val downloadSpeed = remember { mutableStateOf("") }
    // Once set to true the dialog stops drawing, but the remembered states and scope above stay
    // alive, so the download keeps running.
    val isBackgroundDownload = remember { mutableStateOf(false) }
    val isDownloading = remember { mutableStateOf(false) }

    // A null updateInfo means no dialog; the states above are created before this return so they
    // persist while nothing is shown.
    val info = updateInfo ?: return
    if (isBackgroundDownload.value) return

    // Outside taps and Back close the dialog only for optional updates that are not downloading;
    // in every other case the request is ignored.
    AlertDialog(
        onDismissRequest = {
            if (!info.forceUpdate && !isDownloading.value) musicViewModel.clearUpdateInfo()
        },
        title = { Text("发现新版本 ${info.versionName}") },
        text = {
            Column {
                Text(info.updateContent)
                // The progress bar and text appear only after the user starts the download.
                if (isDownloading.value) {
                    Spacer(modifier = Modifier.height(16.dp))
                    LinearProgressIndicator(
                        progress = { downloadProgress.floatValue },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // For example, a progress of 0.427 shows as "42%" followed by the current
                    // speed text.
                    Text("${(downloadProgress.floatValue * 100).toInt()}%  ${downloadSpeed.value}", fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            if (isDownloading.value) {
                // Only flips the flag that hides the dialog; the running collection is left
                // untouched.
                TextButton(onClick = { isBackgroundDownload.value = true }) { Text("后台下载") }
            } else {
                // Progress is reset to 0 before the coroutine starts, so a second attempt never
                // begins at the previous value.
                TextButton(onClick = {
                    isDownloading.value = true
                    downloadProgress.floatValue = 0f
                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    scope.launch {
                        // Each state from the download flow goes to DownloadStateCollector, which
                        // is given the notification manager, the view model and every state holder
                        // of this dialog.
                        UpdateManager.downloadApk(context, info.downloadUrl).collect(
                            DownloadStateCollector(
                                context, notificationManager, musicViewModel, downloadProgress,
                                downloadSpeed, isBackgroundDownload, isDownloading
                            )
                        )
                    }
                }) { Text("立即更新") }
            }
        },
        dismissButton = {
            if (!info.forceUpdate && !isDownloading.value) {
                // Shown under the same condition as the dismiss rule above: an optional update
                // with no download in progress.
                TextButton(onClick = { musicViewModel.clearUpdateInfo() }) { Text("稍后") }
            }
        }
    )
}
