/*
 * Lays out one player page in the classic form, for a song that may or may not be the one playing.
 * isCurrentSong gates everything tied to live playback: the slider, play icon, breathing and
 * visualizer follow the player only on that song's page, and other pages show the song at rest.
 * Settings flows from SettingsManager choose the sub view and the effects. The only local state,
 * showFullLyrics, swaps the cover for LyricsSection and hides the sub view. The cover and the mini
 * lyrics open it, and the lyrics close it.
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel
import com.mimetix.monomusic.utils.SettingsManager

/**
 * The classic layout: the cover (or the full lyrics after a tap on it), title and artist, the
 * sub view chosen by classicSubView (visualizer, mini lyrics or nothing), the progress slider,
 * the controls and the action row.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun ClassicPlayerContent(
    song: Song,
    viewModel: MusicViewModel,
    playerViewModel: PlayerViewModel,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    isCurrentSong: Boolean,
    isCurrentTarget: Boolean,
    isPlaying: Boolean,
    themeColor: Color,
    themeColors: List<Color>,
    keepScreenOn: Boolean,
    onKeepScreenOnChange: (Boolean) -> Unit,
    onMoreClick: () -> Unit,
    onQueueClick: () -> Unit,
    onAlbumClick: () -> Unit,
    onAudioEffectRequest: (Color, Color) -> Unit = ClassicPlayerColorPair,
    contentColor: Color = Color.White,
    isDark: Boolean = true
) {
    // Position and duration belong to whatever the player is playing, so they are used only when
    // isCurrentSong is true; see the slider arguments below.
    val currentPosition by playerViewModel.currentPosition.collectAsState()
    val duration by playerViewModel.duration.collectAsState()
    // These settings are collected as state, so a change made elsewhere updates this page at once.
    val classicSubView by SettingsManager.classicSubView.collectAsState()
    val visualizerEnabled by SettingsManager.visualizerEnabled.collectAsState()
    val coverBreathing by SettingsManager.coverBreathing.collectAsState()
    // Keyed on song.id: when the page is recomposed with a different song, the lyrics view closes
    // and the cover comes back.
    var showFullLyrics by remember(song.id) { mutableStateOf(false) }

    // 封面呼吸：播放时轻微缩放
    val breathing = rememberInfiniteTransition(label = "CoverBreathing")
    // The scale runs from 1 to 1.03 over 3000 ms and back again, a 6 s cycle; a cover 300dp wide
    // peaks at about 309dp. The transition keeps running even when its value is not used.
    val breathingScale by breathing.animateFloat(
        initialValue = 1f,
        targetValue = 1.03f,
        animationSpec = infiniteRepeatable(tween(3000), RepeatMode.Reverse),
        label = "CoverBreathingScale"
    )
    // Breathing needs the setting on, playback running and this page's song being the playing one.
    // Any other case pins the scale to 1.
    val coverScale = if (coverBreathing && isPlaying && isCurrentSong) breathingScale else 1f

    // The cover is shared with the rest of the app only on the page of the song being played.
    val sharedCoverModifier = if (isCurrentTarget) {
        with(sharedTransitionScope) {
            // For song id 42 the key is album_art_42. A cover on another screen must use the same
            // key for the transition to pair the two.
            Modifier.sharedElement(
                rememberSharedContentState(key = "album_art_${song.id}"),
                animatedVisibilityScope
            )
        }
    } else Modifier

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // weight(1f) gives the cover or lyrics the height left over after the fixed rows below, so
        // this area, not the controls, absorbs differences in screen size.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // The lambda passed as onClick sets the flag back, which restores the cover.
            if (showFullLyrics) {
                LyricsSection(
                    song = song,
                    playerViewModel = playerViewModel,
                    isCurrentPage = isCurrentSong,
                    themeColor = themeColor,
                    isDark = isDark,
                    onClick = { showFullLyrics = false }
                )
            } else {
                // graphicsLayer comes before clip and background, so the rounded corners and the
                // fallback fill scale with the image. The fill is the first theme colour, or dark
                // grey when themeColors is empty, and shows wherever the image draws nothing.
                AsyncImage(
                    model = song.albumArtUri,
                    contentDescription = song.album,
                    modifier = sharedCoverModifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .graphicsLayer { scaleX = coverScale; scaleY = coverScale }
                        .clip(RoundedCornerShape(20.dp))
                        .background(themeColors.firstOrNull() ?: Color.DarkGray)
                        .clickable { showFullLyrics = true },
                    contentScale = ContentScale.Crop
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        SongTitleBlock(song, contentColor, Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))

        // While the full lyrics fill the top box, the sub view is dropped and only the two 12dp
        // spacers remain between title and slider.
        if (!showFullLyrics) {
            when (classicSubView) {
                // isVisible is true only when the setting is on and this page's song is playing.
                SettingsManager.ClassicSubView.VISUALIZER -> VisualizerSection(
                    playerViewModel = playerViewModel,
                    isVisible = visualizerEnabled && isCurrentSong && isPlaying,
                    themeColor = themeColor
                )
                // Fixed at 96dp tall; a tap opens the full lyrics in the top box.
                SettingsManager.ClassicSubView.LYRICS -> MiniLyrics(
                    playerViewModel = playerViewModel,
                    isCurrentPage = isCurrentSong,
                    contentColor = contentColor,
                    modifier = Modifier.height(96.dp),
                    onClick = { showFullLyrics = true }
                )
                // OFF draws nothing, so the gap between title and slider is 12dp plus 12dp, 24dp
                // in all.
                SettingsManager.ClassicSubView.OFF -> Unit
            }
        }

        Spacer(Modifier.height(12.dp))
        // A page whose song is not playing shows position 0 out of the song's own stored duration.
        SliderSection(
            currentPosition = if (isCurrentSong) currentPosition else 0L,
            duration = if (isCurrentSong) duration else song.duration,
            themeColor = themeColor,
            playerViewModel = playerViewModel,
            contentColor = contentColor
        )
        // The pause icon appears only when the player is playing and this page is its song.
        PlayerControls(
            playerViewModel = playerViewModel,
            isPlaying = isPlaying && isCurrentSong,
            contentColor = contentColor,
            onQueueClick = onQueueClick
        )
        Spacer(Modifier.height(8.dp))
        // The effect sheet colours are computed at tap time from the current theme colour and dark
        // flag, then handed to onAudioEffectRequest together with contentColor.
        PlayerActionRow(
            song = song,
            playerViewModel = playerViewModel,
            contentColor = contentColor,
            keepScreenOn = keepScreenOn,
            onKeepScreenOnChange = onKeepScreenOnChange,
            onAudioEffectClick = {
                onAudioEffectRequest(contentColor, effectSheetContainerColor(themeColor, isDark))
            },
            onAlbumClick = onAlbumClick,
            onMoreClick = onMoreClick
        )
    }
}
