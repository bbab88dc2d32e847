package com.mimetix.monomusic.ui.player

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimetix.monomusic.data.LyricLine
import com.mimetix.monomusic.data.LyricWord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one lyric line. The selection, preview and auto-scroll flags are shared state, so a tap
 * here changes how every other line draws.
 */
@Composable
private fun LazyItemScope.LyricsItemContent(
    currentBlock: LyricBlock?,
    scope: CoroutineScope,
    listState: LazyListState,
    themeColor: Color,
    baseLyricColor: Color,
    highlightLyricColor: Color,
    currentPosition: Long,
    selectedIndices: MutableState<Set<Int>>,
    showSeekPreview: MutableState<Boolean>,
    seekPreviewIndex: MutableState<Int?>,
    isSelectionMode: MutableState<Boolean>,
    isAutoScrolling: MutableState<Boolean>,
    index: Int,
    line: LyricLine
) {
    val isCurrent = currentBlock != null && index in currentBlock.startIndex..currentBlock.endIndex
    val isSelected = index in selectedIndices.value
    val isPreview = showSeekPreview.value && seekPreviewIndex.value == index

    // Entering an emphasised state animates quickly (80 ms), while fading back to plain is slower
    // (400 ms). Alpha and scale share this spec.
    val animSpec: AnimationSpec<Float> = if (isCurrent || isSelected || isPreview) {
        tween(80, easing = FastOutLinearInEasing)
    } else {
        tween(400, easing = LinearOutSlowInEasing)
    }

    // Selection mode overrides current and preview, so only selected lines stay fully opaque and
    // the rest dim to 0.2.
    val targetAlpha = when {
        isSelectionMode.value -> if (isSelected) 1f else 0.2f
        isPreview || isCurrent -> 1f
        else -> 0.4f
    }

    val alpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = animSpec,
        label = "LyricAlpha"
    )
    val scale by animateFloatAsState(
        targetValue = when {
            isSelected || isCurrent -> 1.05f
            isPreview -> 1.03f
            else -> 0.95f
        },
        animationSpec = animSpec,
        label = "LyricScale"
    )

    // This uses its own springs instead of animSpec. The current line lifts 12 px with a slight
    // bounce and settles back with a soft, unbouncy spring.
    val offsetY by animateFloatAsState(
        targetValue = if (isCurrent) -12f else 0f,
        animationSpec = if (isCurrent) spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = 300f) else spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 100f),
        label = "LyricOffsetY"
    )

    // Padding sits outside the graphics layer, so scale, alpha and offset move the rounded
    // background and text together, but not the 16 dp gaps.
    val itemModifier = Modifier.fillMaxWidth().padding(horizontal = 48.dp, vertical = 16.dp)
        .graphicsLayer { this.alpha = alpha; this.scaleX = scale; this.scaleY = scale; this.translationY = offsetY }
        .clip(RoundedCornerShape(8.dp))
        .combinedClickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onLongClick = {
                isSelectionMode.value = true
                selectedIndices.value = selectedIndices.value + index
            },
            onClick = {
                if (isSelectionMode.value) {
                    // isSelected was read at composition, so a tap toggles this line's membership.
                    // Removing the last selected line leaves selection mode.
                    selectedIndices.value = if (isSelected) selectedIndices.value - index else selectedIndices.value + index
                    if (selectedIndices.value.isEmpty()) {
                        isSelectionMode.value = false
                    }
                } else {
                    showSeekPreview.value = true
                    seekPreviewIndex.value = index
                    // Auto-scroll stays flagged until animateScrollToItem returns.
                    isAutoScrolling.value = true
                    scope.launch {
                        listState.animateScrollToItem(index)
                        isAutoScrolling.value = false
                    }
                }
            }
        )
        .background(
            when {
                // Selection tint wins over preview tint when both apply.
                isSelected -> themeColor.copy(alpha = 0.25f)
                isPreview -> themeColor.copy(alpha = 0.14f)
                else -> Color.Transparent
            },
            RoundedCornerShape(12.dp)
        )

    val isPlain = !isCurrent && !isSelected && !isPreview
    val textStyle = MaterialTheme.typography.headlineSmall.copy(
        color = baseLyricColor,
        fontSize = if (isPlain) 20.sp else 26.sp,
        fontWeight = if (isPlain) FontWeight.Medium else FontWeight.ExtraBold,
        letterSpacing = if (isCurrent) 0.5.sp else 0.sp,
        textAlign = TextAlign.Center
    )

    val words: List<LyricWord> = if (isCurrent && !isSelectionMode.value) {
        // isCurrent is only true when currentBlock is non-null.
        resolveRenderableWords(line, currentBlock!!.lines)
    } else {
        line.words
    }

    // Word-by-word highlighting is only used for the active block outside selection mode
    val annotatedText = if (isCurrent && words.isNotEmpty() && !isSelectionMode.value) {
        // Keyed on currentPosition, so the highlighted string is rebuilt whenever playback
        // position changes.
        remember(words, currentPosition) {
            buildWordAnnotatedString(words, currentPosition, baseLyricColor, highlightLyricColor)
        }
    } else {
        null
    }

    if (annotatedText != null) {
        Text(
            text = annotatedText,
            modifier = itemModifier,
            lineHeight = 32.sp,
            style = textStyle
        )
    } else {
        Text(
            text = line.content,
            modifier = itemModifier,
            lineHeight = 32.sp,
            style = textStyle
        )
    }
}
