/*
 * Lays out one player page in the immersive form. The cover is a full-page background, scaled by
 * the same breathing rule as the classic page but slower and wider. The page is three stacked
 * layers: the cover; a vertical shade gradient whose middle stop deepens in lyrics mode; and a
 * column whose weighted top box holds the lyrics or stays empty. Values tied to live playback come
 * from PlayerViewModel only when isCurrentSong is true. Other pages show position zero, the stored
 * duration and a play icon.
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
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
 * The immersive layout: the cover fills the page behind a dark gradient. The upper area shows the
 * synced lyrics when immersiveSideMode is LYRICS; with ALBUM it leaves the cover clear and the
 * album button opens the album's songs. Title, slider, controls and actions sit at the bottom.
 */
@Composable
fun ImmersivePlayerContent(
    song: Song,
    viewModel: MusicViewModel,
    playerViewModel: PlayerViewModel,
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
    onAudioEffectRequest: (Color, Color) -> Unit = ImmersivePlayerColorPair,
    contentColor: Color = Color.White,
    isDark: Boolean = true
) {
    // Live position and duration are used only on the playing song's page. Other pages pass 0 and
    // song.duration to the slider.
    val currentPosition by playerViewModel.currentPosition.collectAsState()
    val duration by playerViewModel.duration.collectAsState()
    val sideMode by SettingsManager.immersiveSideMode.collectAsState()
    val coverBreathing by SettingsManager.coverBreathing.collectAsState()

    // 封面呼吸：播放时轻微缩放
    val breathing = rememberInfiniteTransition(label = "ImmersiveCoverBreathing")
    // The scale runs from 1 to 1.05 over 4000 ms and back again, an 8 s cycle; a cover 400dp tall
    // peaks at 420dp.
    val breathingScale by breathing.animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(tween(4000), RepeatMode.Reverse),
        label = "ImmersiveCoverBreathingScale"
    )
    // Same gate as on the classic page: setting on, playback running and this page's song current;
    // otherwise the scale is 1.
    val coverScale = if (coverBreathing && isPlaying && isCurrentSong) breathingScale else 1f
    // The shade is black in dark mode and white in light mode, so the gradient below darkens or
    // lightens the cover.
    val shadeColor = if (isDark) Color.Black else Color.White

    // Children stack in order: the cover at the bottom, the shade over it, then the controls
    // column on top.
    Box(modifier = Modifier.fillMaxSize()) {
        // The fallback fill is the first theme colour, or dark grey when themeColors is empty. It
        // sits under the scale, so it grows with the image.
        AsyncImage(
            model = song.albumArtUri,
            contentDescription = song.album,
            modifier = Modifier
                .fillMaxSize()
                .background(themeColors.firstOrNull() ?: Color.DarkGray)
                .graphicsLayer { scaleX = coverScale; scaleY = coverScale },
            contentScale = ContentScale.Crop
        )
        // Alphas are 0.25 at the top; 0.7 in the middle in lyrics mode, or 0.35 otherwise; and
        // 0.85 at the bottom, where the title and controls sit.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            shadeColor.copy(alpha = 0.25f),
                            shadeColor.copy(alpha = if (sideMode == SettingsManager.ImmersiveSideMode.LYRICS) 0.7f else 0.35f),
                            shadeColor.copy(alpha = 0.85f)
                        )
                    )
                )
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This weighted box is present in every mode. Even when it stays empty it fills the
            // free height, which keeps the title and controls at the bottom.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Every side mode other than LYRICS leaves the box empty. The lyrics here get no
                // onClick, unlike on the classic page.
                if (sideMode == SettingsManager.ImmersiveSideMode.LYRICS) {
                    LyricsSection(
                        song = song,
                        playerViewModel = playerViewModel,
                        isCurrentPage = isCurrentSong,
                        themeColor = themeColor,
                        isDark = isDark
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            SongTitleBlock(song, contentColor, Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            SliderSection(
                currentPosition = if (isCurrentSong) currentPosition else 0L,
                duration = if (isCurrentSong) duration else song.duration,
                themeColor = themeColor,
                playerViewModel = playerViewModel,
                contentColor = contentColor
            )
            // The pause icon shows only while this page's song is the one playing.
            PlayerControls(
                playerViewModel = playerViewModel,
                isPlaying = isPlaying && isCurrentSong,
                contentColor = contentColor,
                onQueueClick = onQueueClick
            )
            Spacer(Modifier.height(8.dp))
            // The effect sheet colours are worked out at tap time from themeColor and isDark, as
            // on the classic page.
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
}
