/*
 * Draws a seek bar for playback and turns touches on it into seek requests, keeping the shown
 * position as a 0–1 fraction. Outside updates to the position ease an Animatable toward the new
 * fraction; while a finger is down, the fraction comes from a separate drag value instead. When
 * the gesture ends as a tap or a drag, the fraction is turned into milliseconds and passed to
 * playerViewModel.seekTo. The animatable is also snapped to the same point, and outside updates
 * are ignored for 800 ms after that. formatTime turns millisecond values into the minute:second
 * labels.
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mimetix.monomusic.ui.PlayerViewModel

import kotlin.math.abs

import kotlinx.coroutines.launch

/**
 * Positions are in milliseconds, and the fraction is currentPosition / duration. If duration is
 * not positive, the start value is 0 and outside updates never move the thumb.
 */
@Composable
fun SliderSection(
    currentPosition: Long, 
    duration: Long, 
    themeColor: Color, 
    playerViewModel: PlayerViewModel,
    contentColor: Color = Color.White
) {
    // 独立管理平滑进度动画状态
    val animatable = remember { Animatable(if (duration > 0) currentPosition.toFloat() / duration else 0f) }
    // snapTo is a suspend call, and the restricted pointer-input scope cannot call it directly, so
    // the gesture handler launches it on this composition scope.
    val scope = rememberCoroutineScope()
    
    // 内部交互状态
    var isDragging by remember { mutableStateOf(false) }
    // Fraction in 0..1 that is drawn instead of the animatable while isDragging is true.
    var dragValue by remember { mutableFloatStateOf(0f) }
    // Wall-clock time of the last seek. Its start value of 0 means the post-seek window is closed
    // until a seek has happened.
    var lastManualSeekTime by remember { mutableLongStateOf(0L) }

    // 强效动画处理：使用主状态作为唯一真理
    androidx.compose.runtime.LaunchedEffect(currentPosition, duration) {
        // The effect restarts on every change of position or duration, which cancels any animateTo
        // still running from the previous update.
        if (duration > 0) {
            // 如果在手动 Seek 后的 800ms 内，完全忽略来自 ViewModel 的进度更新，防止跳变
            val isPostSeek = System.currentTimeMillis() - lastManualSeekTime < 800L
            // Example: after a seek at t=1000, an update at t=1500 is dropped (500 < 800), but one
            // at t=1900 is used.
            if (!isPostSeek) {
                // Example: 30000 / 200000 gives 0.15.
                val targetValue = currentPosition.toFloat() / duration
                
                // 只有大幅跳转才 Snap（例如切歌），Tick 更新始终平滑
                val diff = abs(targetValue - animatable.value)
                // isDragging is read once when the effect starts. An update that arrives mid-drag
                // is skipped and is not replayed after release.
                if (!isDragging) {
                    // The threshold is 10% of the track. Going from 0.15 to 0.30 snaps at once,
                    // while going from 0.15 to 0.155 glides over 500 ms unless the next update
                    // cancels the glide first.
                    if (diff > 0.1f) {
                        // 大跨度跳转（如切歌）直接重置
                        animatable.snapTo(targetValue)
                    } else {
                        // 500ms 的线性平滑插值
                        animatable.animateTo(
                            targetValue = targetValue,
                            animationSpec = tween(
                                durationMillis = 500, 
                                easing = LinearEasing
                            )
                        )
                    }
                }
            }
        }
    }
    
    // Reading animatable.value here recomposes on each animation frame, which keeps the Canvas and
    // the thumb moving.
    val progress = if (isDragging) dragValue else animatable.value
    
    // The track with its touch area comes first, then the row of time labels below it.
    Column(modifier = Modifier.fillMaxWidth()) {
        // Slider with pointerInput for tapping and relative dragging
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .pointerInput(duration) {
                    // The width in pixels is read once each time the handler starts. Keying on
                    // duration restarts the handler, so the seek math uses the current duration.
                    val sliderWidth = size.width
                    // A restart cancels a gesture under way, so its drag state ends here.
                    isDragging = false
                    // Each loop handles one whole gesture: wait for a press, follow it until
                    // release, then decide whether it was a drag, a tap or a long press.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // 记录按下时间，用于区分点击和拖动
                        val pressTime = System.currentTimeMillis()

                        // 进入拖动状态
                        isDragging = true
                        // A drag starts from the shown progress, not from the touch point, so the
                        // thumb moves by the finger's offset instead of jumping under it.
                        val initialProgress = animatable.value
                        // Net signed horizontal movement, in pixels, since the press.
                        var totalX = 0f
                        var isMoving = false
                        
                        // 使用 drag 扩展函数追踪整个手势过程
                        dragValue = initialProgress
                        // drag returns once the pointer lifts. Consuming each change keeps parent
                        // handlers from acting on the same movement.
                        drag(down.id) { change ->
                            change.consume()
                            val deltaX = change.position.x - change.previousPosition.x
                            totalX += deltaX
                            
                            // 如果移动超过一定像素，才判定为拖动
                            if (abs(totalX) > 8f) {
                                isMoving = true
                            }
                            
                            if (isMoving) {
                                // Example: with a width of 1000 px, a start of 0.4 and totalX of
                                // 250, the result is 0.65. Going past either end is held at 0 or
                                // 1.
                                val relativeDrag = totalX / sliderWidth
                                dragValue = (initialProgress + relativeDrag).coerceIn(0f, 1f)
                            }
                        }
                        
                        // 如果没有明显移动，且按下的时长较短，判定为单击
                        val pressDuration = System.currentTimeMillis() - pressTime
                        // A tap (under 300 ms, within 8 px) seeks to the point that was pressed.
                        // Example: a press at x=300 on a 1200 px track gives 0.25.
                        if (!isMoving && pressDuration < 300) {
                            dragValue = (down.position.x / sliderWidth).coerceIn(0f, 1f)
                        } else if (!isMoving) {
                            // 长按但没动，不视为定位
                            dragValue = initialProgress
                            // A long press with no movement restores the old value and ends
                            // without seeking.
                            isDragging = false
                            return@awaitEachGesture
                        }
                        
                        // 手指抬起后，立即通知 ViewModel Seek
                        val seekTime = (dragValue * duration).toLong()
                        // The time is stored before seekTo, so position updates that the seek
                        // causes fall inside the 800 ms window and cannot pull the thumb back.
                        lastManualSeekTime = System.currentTimeMillis()
                        
                        // 立即手动重置状态，不再等待外部变化，彻底防止“跳回原位”
                        scope.launch {
                            // Once isDragging turns false, the bar reads the animatable again, so
                            // it is moved to the seek target here.
                            animatable.snapTo(dragValue)
                        }
                        
                        // Example: 0.25 × 200000 gives a seek to 50000 ms.
                        playerViewModel.seekTo(seekTime)
                        isDragging = false // 释放手势
                    }
                },
            contentAlignment = Alignment.CenterStart
        ) {
            // 拖动时在顶部显示时间气泡
            val trackWidth = maxWidth
            // isDragging turns true as soon as a finger goes down, so this bubble shows during any
            // press, even before movement.
            if (isDragging) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopStart)
                        .offset(y = (-16).dp) // 向上偏移，气泡在此空间上浮
                ) {
                    val previewPos = (dragValue * duration).toLong()
                    // The start padding puts the text at the thumb's x position. The shift of
                    // -20dp then moves it left so it sits roughly centred above the thumb.
                    Text(
                        text = formatTime(previewPos),
                        modifier = Modifier
                            .padding(start = trackWidth * dragValue)
                            .graphicsLayer { translationX = -20.dp.toPx() }, 
                        color = themeColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // 进度轨道绘制
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(24.dp)
                    .align(Alignment.Center)
            ) {
                val width = size.width
                val height = size.height
                val trackHeight = 3.dp.toPx()
                val dotRadius = 5.dp.toPx()
                val glowRadius = 16.dp.toPx()
                
                // A progress of 0 gives a progress bar of zero width, and the thumb sits at the
                // left edge.
                val progressX = width * progress
                
                // 轨道底色
                drawRoundRect(
                    color = contentColor.copy(alpha = 0.1f),
                    topLeft = Offset(0f, (height / 2) - (trackHeight / 2)),
                    size = Size(width, trackHeight),
                    cornerRadius = CornerRadius(trackHeight / 2)
                )

                // 进度条
                drawRoundRect(
                    brush = androidx.compose.ui.graphics.Brush.horizontalGradient(
                        colors = listOf(themeColor.copy(alpha = 0.4f), themeColor)
                    ),
                    topLeft = Offset(0f, (height / 2) - (trackHeight / 2)),
                    size = Size(progressX, trackHeight),
                    cornerRadius = CornerRadius(trackHeight / 2)
                )

                // While the track is pressed, the dot radius grows from 4dp to 7.5dp and the glow
                // radius from 12.8dp to 24dp.
                val scale = if (isDragging) 1.5f else 0.8f
                
                // 指示点柔光
                if (progressX > 0f) {
                    // The glow is drawn only when progress is above 0. The dot itself is always
                    // drawn.
                    drawCircle(
                        brush = androidx.compose.ui.graphics.Brush.radialGradient(
                            colors = listOf(themeColor.copy(alpha = 0.4f), Color.Transparent),
                            center = Offset(progressX, height / 2),
                            radius = glowRadius * scale
                        ),
                        radius = glowRadius * scale,
                        center = Offset(progressX, height / 2)
                    )
                }

                // 指示点
                drawCircle(
                    color = contentColor,
                    radius = dotRadius * scale,
                    center = Offset(progressX, height / 2)
                )
            }
        }

        // 底部时间信息文字
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // While dragging, the left label shows the preview time. Otherwise it shows the raw
            // currentPosition, which can run ahead of the animated thumb.
            Text(
                text = formatTime(if (isDragging) (dragValue * duration).toLong() else currentPosition),
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 11.sp,
                    fontWeight = if (isDragging) FontWeight.Bold else FontWeight.Normal
                ),
                color = contentColor.copy(alpha = if (isDragging) 1.0f else 0.4f)
            )
            // The right label shows the total duration, dimmed like the idle left label.
            Text(
                text = formatTime(duration),
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                color = contentColor.copy(alpha = 0.4f)
            )
        }
    }
}

/**
 * Negative values show as 00:00. Minutes never roll over into hours, so 3725000 ms (3725 s) gives
 * "62:05".
 */
fun formatTime(ms: Long): String {
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return String.format("%02d:%02d", minutes, seconds)
}
