/*
 * Draws an animated bar visualizer for the player that fades in and out with visibility.
 * VisualizerSection animates an alpha and composes OptimizedVisualizer only while that alpha is
 * above 0.01. OptimizedVisualizer shares one VisualizerData among three users: a coroutine that
 * feeds it the view model's frequency frames, a frame loop that advances its display values about
 * every 30 ms and bumps a counter, and a Canvas that reads that counter to redraw one rounded bar
 * per display value.
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.mimetix.monomusic.ui.PlayerViewModel
import kotlinx.coroutines.flow.collectLatest

@Composable
fun VisualizerSection(
    playerViewModel: PlayerViewModel,
    isVisible: Boolean,
    themeColor: Color,
    modifier: Modifier = Modifier
) {
    val visualizerAlpha by animateFloatAsState(
        targetValue = if (isVisible) 1f else 0f,
        label = "visualizer_alpha"
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .requiredHeight(80.dp)
            // 几乎不可见时使用离屏合成
            .graphicsLayer {
                alpha = visualizerAlpha
                compositingStrategy = if (visualizerAlpha > 0.01f) {
                    CompositingStrategy.Auto
                } else {
                    CompositingStrategy.Offscreen
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // This uses the same 0.01 threshold as the compositing switch, so the visualizer and its
        // effects leave composition shortly before the fade ends.
        if (visualizerAlpha > 0.01f) {
            OptimizedVisualizer(
                playerViewModel = playerViewModel,
                themeColor = themeColor,
                isActive = isVisible
            )
        }
    }
}
@Composable
fun OptimizedVisualizer(
    playerViewModel: PlayerViewModel,
    themeColor: Color,
    isActive: Boolean,
    modifier: Modifier = Modifier
) {
    // remember keeps this one instance across recompositions, so the collector, the frame loop and
    // the Canvas all see the same data.
    val data = remember { VisualizerData() }

    // 在LaunchedEffect中收集数据
    LaunchedEffect(playerViewModel, isActive) {
        if (!isActive) {
            data.reset()
        } else {
            try {
                // collectLatest drops work on an older frame when a newer one arrives; the catch
                // makes a failing flow end collection quietly.
                playerViewModel.visualizerFrequences.collectLatest { frequencies ->
                    data.updateTarget(frequencies)}
            } catch (_: Exception) {
                // 忽略收集异常
            }
        }
    }

    // 使用状态触发重组
    val frameVersion = remember { mutableIntStateOf(0) }

    // 动画循环
    LaunchedEffect(isActive) {
        // Changing isActive restarts this effect, which cancels a running loop.
        if (!isActive) return@LaunchedEffect

        var lastFrameTime = 0L
        while (true) {
            withInfiniteAnimationFrameMillis { currentTime ->
                if (lastFrameTime == 0L || currentTime - lastFrameTime >= 30L) {
                    lastFrameTime = currentTime

                    data.updateDisplay()
                    frameVersion.intValue++ // 明确触发重组
                }
            }
        }
    }

    // Canvas绘制
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
    ) {
        // 关键：在Canvas内部读取frameVersion，确保重绘
        frameVersion.intValue

        if (!isActive || size.isEmpty()) return@Canvas

        val dataSize = data.displayData.size
        // Each bar takes barWidth plus half of it as spacing, so the bars fill the width. For
        // example, a width of 300 with 20 values gives a barWidth of 10, a spacing of 5 and 20 ×
        // 15 = 300.
        val barWidth = size.width / (dataSize * 1.5f)
        val spacing = barWidth * 0.5f
        val cornerRadius = 4.dp.toPx()

        data.displayData.forEachIndexed { index, value ->
            if (value > 0.01f) { // 只绘制可见的bars
                val barHeight = size.height * value
                // The minimum height leaves room for the rounded corners.
                val finalBarHeight = maxOf(barHeight, cornerRadius)

                // Louder bars are more opaque; a value of 0.5 gives an alpha of 0.8.
                drawRoundRect(
                    color = themeColor.copy(alpha = 0.6f + value * 0.4f),
                    topLeft = Offset(
                        x = index * (barWidth + spacing),
                        y = size.height - finalBarHeight
                    ),
                    size = Size(barWidth, finalBarHeight),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius)
                )
            }
        }
    }
}
