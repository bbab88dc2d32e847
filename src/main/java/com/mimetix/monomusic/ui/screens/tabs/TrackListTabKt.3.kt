package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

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

    val activeLetter = remember { mutableStateOf<String?>(null) }
    val letterHeightPx = remember { mutableFloatStateOf(0f) }
    // A value of -1 means no touch. The outline and letter shifts check for a negative value.
    val tipY = remember { mutableFloatStateOf(-1f) }

    val padding = remember(density) { with(density) { 20.dp.toPx() } }
    val concaveDepth = remember { Animatable(0f) }

    val rightPillX = remember(density) { with(density) { 64.dp.toPx() } }
    val leftEarX = remember(density) { with(density) { 28.dp.toPx() } }
    val bubbleW = remember(density) { with(density) { 40.dp.toPx() } }
    val bubbleShiftX = remember(density) { with(density) { (-18).dp.toPx() } }

    // The path is reused across frames and reset before each draw.
    val path = remember { Path() }
    val isActiveState = activeLetter.value != null

    // This effect is keyed on the boolean, so moving between letters does not restart the spring.
    LaunchedEffect(isActiveState) {
        if (isActiveState) {
            concaveDepth.animateTo(1f, spring(dampingRatio = 0.75f, stiffness = 200f))
        } else {
            concaveDepth.animateTo(0f, spring(dampingRatio = 0.75f, stiffness = 200f))
        }
    }

    val baseColor = Color.Black.copy(alpha = if (isDark) 0.3f else 0.05f)
    val highlightColor = (if (isDark) Color.White else Color.Black).copy(alpha = 0.15f)

    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(32.dp)
            .padding(top = 80.dp, bottom = 60.dp)
            .graphicsLayer()
            .pointerInput(alphabet) {
                // The pointerInput block is keyed on alphabet, so these helpers are rebuilt
                // against the current list.
                fun updateActiveLetter(y: Float) {
                    tipY.floatValue = y
                    // tipY is stored before this check so the outline still follows the finger
                    // when there are no letters.
                    if (alphabet.isEmpty()) return
                    // Offsets are relative to the padded box, so the 20.dp top padding is removed
                    // first, and the result is clamped so drags above or below the strip pick the
                    // first or last letter. With padding 20px and letters 20px tall, y = 75 gives
                    // (55 / 20).toInt() = 2, the third letter.
                    val index = ((y - padding) / letterHeightPx.floatValue).toInt()
                        .coerceIn(0, alphabet.lastIndex)
                    val letter = alphabet[index]
                    // Haptics and the callback fire once per letter crossed, not on every drag
                    // event.
                    if (letter != activeLetter.value) {
                        activeLetter.value = letter
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onLetterSelected(letter)
                    }
                }

                fun reset() {
                    activeLetter.value = null
                    tipY.floatValue = -1f
                }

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
                // Dividing by at least 1 avoids a zero divisor for an empty alphabet, and each row
                // is at least 1px. For example, 600px tall with 20px padding gives (600 - 40) / 28
                // = 20px per letter.
                letterHeightPx.floatValue = (availableH / alphabet.size.coerceAtLeast(1)).coerceAtLeast(1f)
            },
        contentAlignment = Alignment.CenterEnd
    ) {
        Canvas(modifier = Modifier
            .fillMaxSize()
            .padding(vertical = 20.dp)) {
            val depth = concaveDepth.value
            val width = size.width
            val height = size.height
            // The canvas is inset by the same 20.dp, so subtracting padding moves the touch point
            // into canvas coordinates.
            val centerY = (tipY.floatValue - padding).coerceIn(0f, height)

            // Strip outline, bulging to the left around the touch point while active
            path.reset()
            path.moveTo(width, 0f)
            path.lineTo(0f, 0f)
            // Release sets tipY to -1, so the bulge vanishes at once even while depth is still
            // springing back to 0.
            if (depth > 0f && tipY.floatValue >= 0f) {
                // halfSpan is half the bulge height and earX is negative, so the bump is drawn
                // left of the strip's edge. Both scale with depth and collapse to a straight edge
                // at 0.
                val halfSpan = rightPillX * depth
                val earX = -leftEarX * depth
                path.lineTo(0f, centerY - halfSpan)
                // These two mirrored cubics form a bump that is symmetric about centerY and peaks
                // at earX.
                path.cubicTo(0f, centerY - halfSpan / 2, earX, centerY - halfSpan / 2, earX, centerY)
                path.cubicTo(earX, centerY + halfSpan / 2, 0f, centerY + halfSpan / 2, 0f, centerY + halfSpan)
            }
            path.lineTo(0f, height)
            path.lineTo(width, height)
            path.close()

            drawPath(path, color = baseColor)
            drawPath(path, color = highlightColor, style = Stroke())
        }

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
                    val letterCenterY = (index + 0.5f) * letterHeightPx.floatValue
                    Text(
                        text = letter,
                        modifier = Modifier.graphicsLayer {
                            // The state is read inside the graphicsLayer block, so the shift
                            // updates the layer without recomposing the Text.
                            val tip = tipY.floatValue
                            if (tip >= 0f) {
                                // Letters close to the touch point move out with the bubble
                                val distance = abs(letterCenterY + padding - tip)
                                // The shift falls off linearly with distance. At depth 1, a letter
                                // 20dp from the finger gets 1 - 20/40 = 0.5 of the -18.dp shift,
                                // which is -9.dp. Letters 40.dp or more away stay put.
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
