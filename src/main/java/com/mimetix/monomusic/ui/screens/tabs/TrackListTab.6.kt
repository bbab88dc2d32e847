package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimetix.monomusic.ui.MusicViewModel
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt

private fun DrawScope.drawWave(
    offset: Float,
    amplitude: Float,
    scaleAnim: Animatable<Float, AnimationVector1D>,
    waveShape: Float,
    wavePath: Path,
    primaryColor: Color,
    outlineColor: Color,
    localSelectedIndex: MutableFloatState
) {
    val barWidth = 20.dp.toPx()
    val r = barWidth / 2
    val rightEdge = size.width - 4.dp.toPx()
    val leftEdge = rightEdge - barWidth
    val bottomEdge = size.height

    val selectedVertical = if (localSelectedIndex.floatValue == -1f) -1f else (localSelectedIndex.floatValue - offset)
    // A scaleAnim value of 0 makes the edge flat whatever the selection.
    val amp = amplitude * scaleAnim.value

    // The path object is reused between draws and must be cleared before rebuilding.
    wavePath.reset()
    wavePath.moveTo(rightEdge, r)
    val lowerArcTop = bottomEdge - r
    wavePath.lineTo(rightEdge, lowerArcTop)
    // Sweeps clockwise from the right-middle of the corner circle to its bottom point, where the
    // left edge begins.
    wavePath.arcTo(Rect(rightEdge - r * 2, bottomEdge - r * 2, rightEdge, bottomEdge), 0f, 90f, false)

    // 左侧边缘自下而上逐段描点，选中位置附近向左鼓起
    val step = 15
    // Samples every 15 px from the truncated bottom. For a height of 100, the last sample is y 10,
    // so the top is joined explicitly afterwards.
    for (y in bottomEdge.toInt() downTo 0 step step) {
        val yf = y.toFloat()
        val targetX = when {
            // Rounded corner: a point on a circle of radius r centred at (leftEdge + r, r). Here
            // dy never exceeds r, so sqrt stays real.
            yf < r -> {
                val dy = r - yf
                leftEdge + r - sqrt(r * r - dy * dy)
            }
            yf > lowerArcTop -> {
                val dy = yf - lowerArcTop
                leftEdge + r - sqrt(r * r - dy * dy)
            }
            else -> leftEdge
        }
        // With no selection, a distance of 1000 leaves the edge flat only while waveShape × 1.8
        // stays under 1000.
        val distance = if (selectedVertical == -1f) 1000f else abs(yf - selectedVertical)
        // The bulge is cut off at 1.8 × waveShape, where the Gaussian has fallen to exp(-3.24) ≈
        // 0.039. With amp 20 px, the edge steps in by about 0.8 px there instead of fading to
        // zero.
        val waveOffset = if (distance < waveShape * 1.8f) amp * exp(-(distance / waveShape).pow(2)) else 0f
        wavePath.lineTo(targetX - waveOffset, yf)
    }

    wavePath.lineTo(rightEdge - r, 0f)
    // Starts at the circle's top and ends back at (rightEdge, r), the path's start, so close()
    // adds no visible segment.
    wavePath.arcTo(Rect(rightEdge - r * 2, 0f, rightEdge, r * 2), 270f, 90f, false)
    wavePath.close()

    drawPath(path = wavePath, color = primaryColor)
    drawPath(path = wavePath, color = outlineColor, style = Stroke(width = 1.dp.toPx()))
}

private fun GraphicsLayerScope.applyWaveEffect(
    offset: Float,
    itemCenterY: Float,
    waveShape: Float,
    scaleAnim: Animatable<Float, AnimationVector1D>,
    jellyStrength: Float,
    localSelectedIndex: MutableFloatState
) {
    // The -1000 sentinel has no cutoff and relies on the Gaussian decaying. For an item at y 0
    // with waveShape 100, the strength is exp(-100), which is effectively nothing.
    val selectedVertical = if (localSelectedIndex.floatValue == -1f) -1000f else (localSelectedIndex.floatValue - offset)
    val distToMyY = abs(itemCenterY - selectedVertical)

    val waveProgress = exp(-(distToMyY / waveShape).pow(2))
    val currentWaveStrength = waveProgress * scaleAnim.value

    // At strength 1 an item scales to 1.7 with full alpha. At strength 0 it stays at scale 1 and
    // alpha 0.5.
    translationX = jellyStrength * currentWaveStrength
    scaleX = 1f + (0.7f * currentWaveStrength)
    scaleY = 1f + (0.7f * currentWaveStrength)
    alpha = 0.5f + (currentWaveStrength * 0.5f)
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
        // Counting from 360 down to 0 turns the icon counterclockwise once every 2 s.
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
                Spacer(Modifier.weight(1f))
                Text(
                    text = "$done / $total",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Spacer(Modifier.height(12.dp))
            // Zero total shows an empty bar, and done above total is clamped. For example, 3/4
            // gives 0.75 and 5/4 gives 1.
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
