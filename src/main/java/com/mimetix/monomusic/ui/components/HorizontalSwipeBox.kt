/*
 * Provides a horizontally draggable container: drag deltas move the content sideways, and on
 * release the offset is either animated off-screen, which fires a swipe callback, or animated back
 * to zero. A width measured from layout sets the completion threshold and scales the progress
 * passed to the background. The drag handler and the release handler share one animatable offset,
 * updated only from coroutines in the composition's scope. The background is composed under the
 * content and only while the offset is visibly away from zero.
 */
package com.mimetix.monomusic.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.launch

/**
 * The background lambda receives progress from 0 to 1, and whether the drag is to the left, so it
 * can draw an action hint revealed behind the sliding content.
 */
@Composable
fun HorizontalSwipeBox(
    modifier: Modifier = Modifier,
    onSwipeLeft: () -> Unit = {},
    onSwipeRight: () -> Unit = {},
    backgroundContent: @Composable BoxScope.(progress: Float, isLeftSwipe: Boolean) -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    val scope = rememberCoroutineScope()
    // Stays 0 until the first layout pass, so the threshold is 0 and progress reads 0 before the
    // size is known.
    var width by remember { mutableFloatStateOf(0f) }
    val offsetX = remember { Animatable(0f) }

    val dragState = rememberDraggableState { delta ->
        scope.launch {
            // Each delta is added to the current value with no bounds, so the content can be
            // dragged beyond the box width.
            offsetX.snapTo(offsetX.value + delta)
        }
    }

    Box(
        modifier = modifier
            .onSizeChanged { width = it.width.toFloat() }
            .draggable(
                state = dragState,
                orientation = Orientation.Horizontal,
                onDragStarted = { },
                onDragStopped = { velocity ->
                    scope.launch {
                        // With a width of 1000 px the threshold is 400 px: releasing at 450
                        // completes a right swipe, and releasing at -380 falls through to the
                        // fling check.
                        val threshold = width * 0.4f
                        if (offsetX.value > threshold) {
                            // Complete swipe to right
                            offsetX.animateTo(
                                width, 
                                animationSpec = tween(200)
                            )
                            // Runs only after the slide-out animation ends, then the content
                            // animates back to rest, so the box is reusable after each swipe.
                            onSwipeRight()
                            offsetX.animateTo(0f, tween(200))
                        } else if (offsetX.value < -threshold) {
                            // Complete swipe to left
                            offsetX.animateTo(
                                -width, 
                                animationSpec = tween(200)
                            )
                            onSwipeLeft()
                            offsetX.animateTo(0f, tween(200))
                        } else {
                            // Check for fling
                            if (velocity > 1000f && offsetX.value > 0) {
                                // A fling of more than 1000 px/s counts only when it matches the
                                // side of the current offset.
                                offsetX.animateTo(width, tween(150))
                                onSwipeRight()
                                offsetX.animateTo(0f, tween(150))
                            } else if (velocity < -1000f && offsetX.value < 0) {
                                offsetX.animateTo(-width, tween(150))
                                onSwipeLeft()
                                offsetX.animateTo(0f, tween(150))
                            } else {
                                // Neither threshold nor fling applies, so the content settles back
                                // to its rest position.
                                offsetX.animateTo(0f, tween(300))
                            }
                        }
                    }
                }
            )
    ) {
        // Background
        val swipeProgress = if (width > 0) (abs(offsetX.value) / width).coerceIn(0f, 1f) else 0f
        // A zero offset counts as a right swipe, but the background is hidden then anyway.
        val isSwipingLeft = offsetX.value < 0
        
        // The half-pixel margin keeps the background out of composition while the content is at
        // rest.
        if (abs(offsetX.value) > 0.5f) {
            Box(modifier = Modifier.matchParentSize()) {
                backgroundContent(swipeProgress, isSwipingLeft)
            }
        }

        // Content slides over the background by the current drag offset
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) },
            color = Color.Transparent
        ) {
            content()
        }
    }
}
