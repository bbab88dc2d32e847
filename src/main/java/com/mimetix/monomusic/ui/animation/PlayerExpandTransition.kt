/*
 * Draws a full-screen rounded shape that grows from a round button into the whole screen while a
 * PlayerTransitionController is EXPANDING, and shrinks back while it is COLLAPSING.
 * PlayerExpandOverlay runs a 0..1 tween, passes each frame's value to the controller through
 * updateProgress, and calls completeExpansion or completeCollapse when the tween settles. The two
 * Modifier extensions only read the controller's navBarOffset and contentVisibility, so they move
 * the nav bar and content in step with whatever the controller derives from that progress.
 */
package com.mimetix.monomusic.ui.animation

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.sqrt

/**
 * Tween easing for the EXPANDING direction of the overlay.
 */
val SodaExpansionEasing = CubicBezierEasing(0.22f, 1.0f, 0.36f, 1.0f)

/**
 * Tween easing for the COLLAPSING direction of the overlay.
 */
val SodaCollapseEasing = CubicBezierEasing(0.55f, 0.0f, 0.45f, 1.0f)

val ContentEmergeEasing = CubicBezierEasing(0.0f, 0.0f, 0.2f, 1.0f)

// Distance from the button center to the farthest screen corner.
fun calculateMaxRadius(buttonCenterX: Float, buttonCenterY: Float, screenWidth: Float, screenHeight: Float): Float {
    // Checks all four corners, because the farthest one depends on where the button sits. Example:
    // a button at (100, 1800) on a 1080x2000 screen is farthest from (1080, 0), at sqrt(980² +
    // 1800²) ≈ 2049.5.
    return listOf(
        Offset(0f, 0f),
        Offset(screenWidth, 0f),
        Offset(0f, screenHeight),
        Offset(screenWidth, screenHeight)
    ).maxOf { (cornerX, cornerY) ->
        val dx = cornerX - buttonCenterX
        val dy = cornerY - buttonCenterY
        sqrt(dx * dx + dy * dy)
    }
}

@Composable
fun PlayerExpandOverlay(
    controller: PlayerTransitionController,
    themeColor: Color,
    themeColors: List<Color>,
    buttonCenterX: Dp,
    buttonCenterY: Dp,
    buttonRadius: Dp,
    modifier: Modifier = Modifier,
    onNavigateToPlayer: () -> Unit = {},
    onNavigateBack: () -> Unit = {}
) {
    // In any other state nothing is composed, so the remembered animation state is discarded and
    // the next transition starts again with started = false.
    if (controller.state != PlayerTransitionState.EXPANDING && 
        controller.state != PlayerTransitionState.COLLAPSING) {
        return
    }

    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
    val buttonCenterXPx = with(density) { buttonCenterX.toPx() }
    val buttonCenterYPx = with(density) { buttonCenterY.toPx() }
    val buttonRadiusPx = with(density) { buttonRadius.toPx() }
    val maxRadius = remember(buttonCenterXPx, buttonCenterYPx, screenWidthPx, screenHeightPx) {
        // The 1.2 margin only affects the corner radius and the gradient reach; the drawn
        // rectangle's size is interpolated toward the canvas size separately.
        calculateMaxRadius(buttonCenterXPx, buttonCenterYPx, screenWidthPx, screenHeightPx) * 1.2f
    }

    // animateFloatAsState starts at its target, so the first frame targets the start value and the
    // animation (and its finishedListener) runs from the next; otherwise the expansion never completes.
    var started by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { started = true }
    // For EXPANDING, the first frame targets 0 (true == false gives false) and then 1 once started
    // flips. For COLLAPSING, the first frame targets 1 and then 0, so the collapse runs from full
    // to empty.
    val targetProgress = if ((controller.state == PlayerTransitionState.EXPANDING) == started) 1f else 0f

    // Rebuilt on each recomposition, so the duration and easing follow the controller's current
    // direction.
    val tweenSpec = tween<Float>(
        durationMillis = if (controller.state == PlayerTransitionState.EXPANDING) PlayerTransitionDurations.EXPANSION else PlayerTransitionDurations.COLLAPSE,
        easing = if (controller.state == PlayerTransitionState.EXPANDING) {
            SodaExpansionEasing
        } else {
            SodaCollapseEasing
        }
    )

    val expansionProgress = animateFloatAsState(
        targetValue = targetProgress,
        animationSpec = tweenSpec,
        label = "ExpansionProgress",
        finishedListener = { finalValue: Float ->
            when {
                // The state check stops a tween that finishes after the controller has changed
                // direction from completing the wrong transition.
                finalValue >= 1f && controller.state == PlayerTransitionState.EXPANDING -> {
                    controller.completeExpansion()
                }
                finalValue <= 0f && controller.state == PlayerTransitionState.COLLAPSING -> {
                    controller.completeCollapse()
                }
            }
        }
    )

    // Keyed on the value, so each new frame value relaunches the effect and reports the progress
    // to the controller.
    LaunchedEffect(expansionProgress.value) {
        controller.updateProgress(expansionProgress.value)
    }

    // Nothing is drawn near either end of the tween, so the overlay vanishes just before it would
    // cover the whole screen or shrink back to button size.
    if (expansionProgress.value > 0.01f && expansionProgress.value < 0.99f) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .zIndex(100f),
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(
                modifier = Modifier.fillMaxSize(),
                onDraw = remember(buttonRadiusPx, maxRadius, expansionProgress, buttonCenterXPx, buttonCenterYPx, themeColors, themeColor) {
                    {
                        val progress = expansionProgress.value

                        // Example: with a button radius of 28, a maxRadius of 2459.4 and progress
                        // 0.5, this gives 28 + 2431.4 × 0.5 ≈ 1243.7.
                        val currentRadius = buttonRadiusPx + (maxRadius - buttonRadiusPx) * progress
                        // The corner radius equals currentRadius up to progress 0.3, then falls
                        // linearly to 0 at 1. At 0.65 it is half of currentRadius, since (0.35 /
                        // 0.7) = 0.5.
                        val cornerRadius = currentRadius * (1f - ((progress - 0.3f) / 0.7f).coerceIn(0f, 1f))

                        // The width and height go from the button's diameter to the full canvas
                        // size, so the shape turns from a circle into a screen-sized rectangle.
                        val currentWidth = buttonRadiusPx * 2 + (size.width - buttonRadiusPx * 2) * progress
                        val currentHeight = buttonRadiusPx * 2 + (size.height - buttonRadiusPx * 2) * progress

                        // The center slides linearly from the button's center to the canvas
                        // center.
                        val currentCenterX = buttonCenterXPx + (size.width / 2 - buttonCenterXPx) * progress
                        val currentCenterY = buttonCenterYPx + (size.height / 2 - buttonCenterYPx) * progress

                        val path = Path().apply {
                            addRoundRect(
                                RoundRect(
                                    rect = Rect(
                                        offset = Offset(
                                            currentCenterX - currentWidth / 2,
                                            currentCenterY - currentHeight / 2
                                        ),
                                        size = Size(currentWidth, currentHeight)
                                    ),
                                    cornerRadius = CornerRadius(cornerRadius)
                                )
                            )
                        }

                        // With exactly two theme colors, the third stop falls back to themeColor.
                        // With fewer than two, themeColor fades toward black. Every stop's alpha
                        // reaches 1 at progress 1.
                        val gradientColors = if (themeColors.size >= 2) {
                            listOf(
                                themeColors[0].copy(alpha = 0.9f + 0.1f * progress),
                                themeColors.getOrElse(1) { themeColors[0] }.copy(alpha = 0.8f + 0.2f * progress),
                                themeColors.getOrElse(2) { themeColor }.copy(alpha = 0.7f + 0.3f * progress)
                            )
                        } else {
                            listOf(
                                themeColor.copy(alpha = 0.9f + 0.1f * progress),
                                themeColor.copy(alpha = 0.7f + 0.3f * progress),
                                Color.Black.copy(alpha = 0.8f + 0.2f * progress)
                            )
                        }

                        // The gradient reaches 1.5 times the current radius from the moving
                        // center, so its outer stop spreads as the shape grows.
                        drawPath(
                            path = path,
                            brush = Brush.radialGradient(
                                colors = gradientColors,
                                center = Offset(currentCenterX, currentCenterY),
                                radius = currentRadius * 1.5f
                            )
                        )
                    }
                }
            )
        }
    }
}

@Composable
fun Modifier.navBarSlideAnimation(
    controller: PlayerTransitionController,
    slideDistance: Dp = 120.dp
): Modifier {
    val density = LocalDensity.current
    // Translation and fade both scale with navBarOffset. At 0.5 with the default 120dp, the bar
    // moves down 60dp at alpha 0.5. At 0 it stays in place and fully opaque.
    val offsetPx = with(density) { slideDistance.toPx() } * controller.navBarOffset
    val navBarAlpha = 1f - controller.navBarOffset
    return this.graphicsLayer {
        translationY = offsetPx
        alpha = navBarAlpha
    }
}

@Composable
fun Modifier.contentEmergeAnimation(
    controller: PlayerTransitionController,
    staggerIndex: Int = 0,
    slideDistance: Dp = 40.dp
): Modifier {
    val density = LocalDensity.current
    val baseOffset = with(density) { slideDistance.toPx() }
    // Each index delays its start by 0.15 of contentVisibility and compresses its remaining range
    // to finish at the same time.
    val staggeredDelay = staggerIndex * 0.15f
    // Example: with staggerIndex 2 the delay is 0.3, so a contentVisibility of 0.65 gives (0.35 /
    // 0.7) = 0.5. The item is then half visible and sits 20dp below its place with the default
    // 40dp.
    val adjustedVisibility = ((controller.contentVisibility - staggeredDelay) / (1f - staggeredDelay))
        .coerceIn(0f, 1f)
    
    val yOffset = baseOffset * (1f - adjustedVisibility)
    
    return this.graphicsLayer {
        translationY = yOffset
        alpha = adjustedVisibility
    }
}
