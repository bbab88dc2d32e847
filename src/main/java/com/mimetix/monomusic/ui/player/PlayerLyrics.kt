/*
 * Shows time-synced lyrics for the player and lets the user preview a line, seek to it, or pick
 * lines to share. LyricsSection collects lyrics, position and playing state from the view model
 * and passes them to LyricsView. LyricsView keeps the selection and seek-preview flags in
 * MutableState holders, reads them itself and hands the same holders to every LyricsItemContent
 * row, so rows and the view edit one shared state. Two effects track manual drags and re-center
 * the current line once drags have been idle for 3 s. positionLyricItem does the centering in two
 * steps: it brings an off-screen item into view, then corrects by the pixel gap to the viewport
 * center.
 */
package com.mimetix.monomusic.ui.player

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimetix.monomusic.data.LyricLine
import com.mimetix.monomusic.data.LyricWord
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.PlayerViewModel
import com.mimetix.monomusic.utils.ShareUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Reads the view model's flows as Compose state and hands a smoothed position to LyricsView. The
 * smoothing helper gets isCurrentPage && isPlaying as its second argument.
 */
@Composable
fun LyricsSection(
    song: Song,
    playerViewModel: PlayerViewModel,
    isCurrentPage: Boolean,
    themeColor: Color,
    isDark: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    val lyrics by playerViewModel.lyrics.collectAsState()
    val currentPosition by playerViewModel.currentPosition.collectAsState()
    val isPlaying by playerViewModel.isPlaying.collectAsState()
    val displayLyricsPosition = rememberSmoothPlaybackPosition(
        currentPosition,
        isCurrentPage && isPlaying
    )
    // Passing an empty list off-page makes LyricsView show only its placeholder, so hidden pages
    // build no rows and start no scroll effects.
    val lyricsListToDisplay = if (isCurrentPage) lyrics else emptyList()
    // Keyed on the view model, so LyricsView gets the same lambda instance on every position
    // update.
    val onLyricSeek = remember(playerViewModel) {
        { timeMs: Long -> playerViewModel.seekTo(timeMs) }
    }

    LyricsView(
        song = song,
        lyrics = lyricsListToDisplay,
        currentPosition = displayLyricsPosition,
        themeColor = themeColor,
        isDark = isDark,
        onClick = onClick,
        onLyricSeek = onLyricSeek
    )
}

/**
 * Renders the lyric list, the seek preview row and the selection bar from state created here. Each
 * row reads and writes that state through the MutableState holders it is given. The effects below
 * depend on that state: a drag stamps lastScrollTime, the centering effect waits on the stamp, and
 * both selection mode and an open preview stop centering.
 */
@Composable
fun LyricsView(
    song: Song,
    lyrics: List<LyricLine>,
    currentPosition: Long,
    themeColor: Color,
    isDark: Boolean = true,
    onClick: (() -> Unit)? = null,
    onLyricSeek: ((Long) -> Unit)? = null
) {
    // With no lines only a gray placeholder is drawn. The whole area still forwards taps to
    // onClick without a ripple when onClick is set.
    if (lyrics.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (onClick != null) {
                        val interactionSource = remember { MutableInteractionSource() }
                        Modifier.clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onClick
                        )
                    } else {
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            Text("暂无歌词", color = Color.Gray, style = MaterialTheme.typography.bodyLarge)
        }
        // Returning here means none of the list state below exists until lines arrive, so it
        // starts fresh when they do.
        return
    }

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    
    // Used only by the selection bar: a translucent dark bar with white text when isDark, and the
    // reverse otherwise.
    val lyricsColorNormal = if (isDark) Color.Black.copy(alpha = 0.8f) else Color.White.copy(alpha = 0.95f)
    val lyricsColorActive = if (isDark) Color.White else Color.Black.copy(alpha = 0.8f)
    val contentColor = if (themeColor.luminance() > 0.5f) Color.Black else Color.White
    // Row text uses this at 70% alpha as the base color and at full alpha as the word highlight.
    // The preview row uses lower alphas of it.
    val secondaryColor = if (isDark) Color.White else Color.Black.copy(alpha = 0.8f)

    // The states are also handed to each line, which starts and edits the selection and opens the
    // seek preview.
    val isSelectionModeState = remember { mutableStateOf(false) }
    var isSelectionMode by isSelectionModeState
    val selectedLinesState = remember { mutableStateOf(setOf<Int>()) }
    var selectedLines by selectedLinesState
    val showSeekPreviewState = remember { mutableStateOf(false) }
    var showSeekPreview by showSeekPreviewState
    val seekPreviewIndexState = remember { mutableStateOf<Int?>(null) }
    var seekPreviewIndex by seekPreviewIndexState
    // Keyed on lyrics, so a new list resets it to false. That hides the list (alpha 0) until the
    // first snap has centered the current line, so the list never shows scrolled to the top first.
    var hasInitialCenteredPosition by remember(lyrics) { mutableStateOf(false) }

    val currentBlock = remember(lyrics, currentPosition) {
        resolveCurrentLyricBlock(lyrics, currentPosition)
    }
    val currentLineIndex = currentBlock?.startIndex ?: 0
    val centeredIndex by remember(listState, lyrics) {
        derivedStateOf {
            resolveCenteredVisibleLyricIndex(listState, lyrics.size)
        }
    }
    // getOrNull turns an index past the end into null, which keeps the preview hidden.
    val previewLine = seekPreviewIndex?.let { lyrics.getOrNull(it) }
    // True for both user drags and the code's own scrolls. isAutoScrolling is what tells them
    // apart.
    val isUserScrolling = listState.isScrollInProgress

    // Set for the length of every scroll this code starts, both here and in each row's tap
    // handler, so the drag effect ignores those scrolls.
    val isAutoScrollingState = remember { mutableStateOf(false) }
    var isAutoScrolling by isAutoScrollingState
    // 0 means the user has not scrolled yet, so the first centering runs at once.
    var lastScrollTime by remember { mutableLongStateOf(0L) }

    // While the user drags the list, keep refreshing the last scroll timestamp
    LaunchedEffect(isUserScrolling) {
        // The effect restarts each time the flag flips, and the restart cancels the running loop.
        // The stamp therefore holds the last 100 ms tick of the drag. A scroll started by the code
        // returns here and changes nothing.
        if (!isUserScrolling || isAutoScrolling) return@LaunchedEffect
        // A manual drag closes an open preview. Because centering is keyed on showSeekPreview,
        // this also lets centering start again.
        if (showSeekPreview) {
            showSeekPreview = false
            seekPreviewIndex = null
        }
        // The loop ends only when a change of isUserScrolling cancels it.
        while (true) {
            lastScrollTime = System.currentTimeMillis()
            delay(100L)
        }
    }

    // Re-center on the current line, waiting until 3 s have passed since the last user scroll
    LaunchedEffect(currentLineIndex, isSelectionMode, showSeekPreview, lyrics) {
        // The effect restarts when the line, the lyric list or either mode changes. No centering
        // happens while selecting lines or while the preview is shown.
        if (currentLineIndex == -1 || isSelectionMode || showSeekPreview) return@LaunchedEffect
        while (true) {
            val now = System.currentTimeMillis()
            // Example: with the last drag stamp 1200 ms old, the wait is 3000 - 1200 = 1800 ms.
            val delayUntilCenter = if (lastScrollTime == 0L) 0L else 3000L - (now - lastScrollTime)
            if (delayUntilCenter > 0) {
                delay(delayUntilCenter)
                // The wait is re-checked rather than followed by centering, because a drag during
                // the wait moves lastScrollTime later.
                continue
            }

            // The flag stops the drag effect from treating this scroll as the user's. The finally
            // block clears it even if a new line cancels the effect mid-animation.
            isAutoScrolling = true
            try {
                // The first centering after a new list jumps with no animation and then makes the
                // list visible. Later line changes animate.
                if (!hasInitialCenteredPosition) {
                    snapLyricItemToCenter(listState, currentLineIndex)
                    hasInitialCenteredPosition = true
                } else {
                    centerLyricItem(listState, currentLineIndex)
                }
            } finally {
                isAutoScrolling = false
            }
            // One centering per run; the next run comes when a key changes.
            break
        }
    }

    // Runs on start and whenever selection mode or the list changes. Outside selection mode a
    // preview index past the end is clamped to the last line, e.g. index 12 in a new 10-line list
    // becomes 9. Entering selection mode, or an empty list, closes the preview.
    LaunchedEffect(isSelectionMode, lyrics) {
        if (!isSelectionMode && lyrics.isNotEmpty()) {
            seekPreviewIndex?.let { previewIndex ->
                if (previewIndex > lyrics.lastIndex) {
                    seekPreviewIndex = lyrics.lastIndex
                }
            }
        } else {
            showSeekPreview = false
            seekPreviewIndex = null
        }
    }

    // Handles taps that no lyric row takes. In selection mode they do nothing. Otherwise a tap
    // closes an open preview, and only a tap with no preview open reaches onClick.
    val interactionSource = remember { MutableInteractionSource() }
    val lyricsModifier = Modifier
        .fillMaxSize()
        .clickable(
            interactionSource = interactionSource,
            indication = null
        ) {
            if (!isSelectionMode) {
                if (showSeekPreview) {
                    showSeekPreview = false
                    seekPreviewIndex = null
                } else {
                    onClick?.invoke()
                }
            }
        }
        .graphicsLayer {
            // Offscreen compositing draws the content into its own buffer, so the DstIn gradient
            // below fades only the lyrics and not whatever lies behind this box.
            compositingStrategy = CompositingStrategy.Offscreen
        }
        // Fade the top and bottom edges of the list
        .drawWithContent {
            drawContent()
            // DstIn keeps the drawn pixels scaled by the gradient's alpha. The edges become
            // transparent and the band from 10% to 90% of the height stays fully opaque.
            drawRect(
                brush = Brush.verticalGradient(
                    colorStops = arrayOf(
                        0.0f to Color.Transparent,
                        0.1f to Color.White,
                        0.9f to Color.White,
                        1.0f to Color.Transparent
                    )
                ),
                blendMode = BlendMode.DstIn
            )
        }

    Box(
        modifier = lyricsModifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Invisible until the first snap centers the current line. The top and bottom content
        // padding let the first and last lines be scrolled toward the middle.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = if (hasInitialCenteredPosition) 1f else 0f },
            state = listState,
            horizontalAlignment = Alignment.CenterHorizontally,
            contentPadding = PaddingValues(top = 100.dp, bottom = 150.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows get the MutableState holders rather than their values, so they can change the
            // selection and preview state owned by LyricsView.
            itemsIndexed(lyrics) { index, line ->
                LyricsItemContent(
                    currentBlock = currentBlock,
                    scope = scope,
                    listState = listState,
                    themeColor = themeColor,
                    baseLyricColor = secondaryColor.copy(alpha = 0.7f),
                    highlightLyricColor = secondaryColor,
                    currentPosition = currentPosition,
                    selectedIndices = selectedLinesState,
                    showSeekPreview = showSeekPreviewState,
                    seekPreviewIndex = seekPreviewIndexState,
                    isSelectionMode = isSelectionModeState,
                    isAutoScrolling = isAutoScrollingState,
                    index = index,
                    line = line
                )
            }
        }

        // Drawn across the list's center, where a tapped line is scrolled to, so it lines up with
        // that line. It is hidden in selection mode.
        AnimatedVisibility(
            visible = showSeekPreview && previewLine != null && !isSelectionMode,
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(180))
        ) {
            previewLine?.let { line ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Start time of the previewed line.
                    Text(
                        text = formatTime(line.time),
                        color = secondaryColor.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.labelLarge.copy(
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    // Dashed guide line between the time label and the seek button
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(1.dp)
                            .drawBehind {
                                drawLine(
                                    color = secondaryColor.copy(alpha = 0.25f),
                                    start = Offset(0f, size.height / 2),
                                    end = Offset(size.width, size.height / 2),
                                    strokeWidth = 1.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
                                )
                            }
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    // Seeks to the line's start, with a negative time clamped to 0, then closes
                    // the preview. With no onLyricSeek the tap only closes the preview.
                    IconButton(
                        onClick = {
                            onLyricSeek?.invoke(line.time.coerceAtLeast(0L))
                            showSeekPreview = false
                            seekPreviewIndex = null
                        },
                        modifier = Modifier.size(36.dp),
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = secondaryColor.copy(alpha = 0.7f)
                        )
                    ) {
                        Icon(Icons.Default.PlayArrow, null)
                    }
                }
            }
        }

        // Appears while at least one line is selected. Rows leave selection mode when the last
        // line is removed.
        if (isSelectionMode) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(32.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                color = lyricsColorNormal,
                tonalElevation = 8.dp,
                border = if (!isDark) BorderStroke(0.5.dp, Color.Black.copy(alpha = 0.1f)) else null
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Clears the selection and leaves selection mode without sharing.
                    IconButton(onClick = { 
                        isSelectionMode = false 
                        selectedLines = emptySet()
                    }) {
                        Icon(Icons.Default.Close, null, tint = lyricsColorActive)
                    }
                    Text(
                        text = "已选 ${selectedLines.size} 句",
                        color = lyricsColorActive,
                        style = MaterialTheme.typography.titleMedium
                    )
                    IconButton(
                        onClick = {
                            val text = lyrics.filterIndexed { i, _ -> i in selectedLines }
                                .joinToString("\n") { it.content }
                            // Suspends until ShareUtils.shareLyricImage completes, so it runs in a
                            // coroutine.
                            scope.launch { ShareUtils.shareLyricImage(context, song, text) }
                            isSelectionMode = false
                            selectedLines = emptySet()
                        },
                        enabled = selectedLines.isNotEmpty()
                    ) {
                        Icon(Icons.Default.Share, null, tint = if (selectedLines.isEmpty()) Color.Gray else lyricsColorActive)
                    }
                }
            }
        }
    }
}

/**
 * Draws one lyric row and handles its gestures. A row is current when its index lies in the
 * current block's start..end range, selected when it is in the shared set, and previewed when the
 * open preview points at it. These three flags set the row's alpha, scale, lift, background, font
 * and word highlighting. Long press and tap edit the shared state passed in by LyricsView.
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
    val context = LocalContext.current

    // The spec follows the new state, so a row becoming emphasized animates in 80 ms and a row
    // losing emphasis fades over 400 ms.
    val animSpec: AnimationSpec<Float> = if (isCurrent || isSelected || isPreview) {
        tween(80, easing = FastOutLinearInEasing)
    } else {
        tween(400, easing = LinearOutSlowInEasing)
    }

    // In selection mode only selected rows are fully opaque and the rest drop to 0.2. Otherwise
    // current and previewed rows are opaque and others sit at 0.4.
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

    // A current row lifts by 12 px with a slightly bouncy spring and settles back with a slower
    // spring that does not bounce.
    val offsetY by animateFloatAsState(
        targetValue = if (isCurrent) -12f else 0f,
        animationSpec = if (isCurrent) spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = 300f) else spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 100f),
        label = "LyricOffsetY"
    )

    // Padding comes before the click and background modifiers, so the 48 dp and 16 dp margins are
    // neither tappable nor tinted. Taps there go to the outer box.
    val itemModifier = Modifier.fillMaxWidth().padding(horizontal = 48.dp, vertical = 16.dp)
        .graphicsLayer { this.alpha = alpha; this.scaleX = scale; this.scaleY = scale; this.translationY = offsetY }
        .clip(RoundedCornerShape(8.dp))
        .combinedClickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onLongClick = {
                if (!isSelectionMode.value) {
                    // A long press starts selection with only this row. It is ignored while
                    // already selecting.
                    isSelectionMode.value = true
                    selectedIndices.value = setOf(index)
                }
            },
            onClick = {
                if (isSelectionMode.value) {
                    // Toggles this row. A new row is added only while fewer than 5 are selected. A
                    // sixth shows a toast and leaves the set unchanged.
                    val current = selectedIndices.value.toMutableSet()
                    if (isSelected) {
                        current.remove(index)
                    } else if (current.size < 5) {
                        current.add(index)
                    } else {
                        Toast.makeText(context, "最多只能选择 5 行歌词", Toast.LENGTH_SHORT).show()
                        return@combinedClickable
                    }

                    selectedIndices.value = current
                    // Removing the last selected row also ends selection mode.
                    if (current.isEmpty()) {
                        isSelectionMode.value = false
                    }
                    return@combinedClickable
                }

                if (showSeekPreview.value && seekPreviewIndex.value == index) {
                    // Tapping the previewed row again closes the preview.
                    showSeekPreview.value = false
                    seekPreviewIndex.value = null
                    return@combinedClickable
                }

                seekPreviewIndex.value = index
                showSeekPreview.value = true
                scope.launch {
                    isAutoScrolling.value = true
                    try {
                        centerLyricItem(listState, index)
                    } finally {
                        isAutoScrolling.value = false
                    }
                }
            }
        )
        .background(
            when {
                isSelected -> themeColor.copy(alpha = 0.25f)
                isPreview -> themeColor.copy(alpha = 0.14f)
                else -> Color.Transparent
            },
            RoundedCornerShape(12.dp)
        )

    // Rows that are not current, selected or previewed get smaller, lighter text.
    val isPlain = !isCurrent && !isSelected && !isPreview
    val textStyle = MaterialTheme.typography.headlineSmall.copy(
        color = baseLyricColor,
        fontSize = if (isPlain) 20.sp else 26.sp,
        fontWeight = if (isPlain) FontWeight.Medium else FontWeight.ExtraBold,
        letterSpacing = if (isCurrent) 0.5.sp else 0.sp,
        textAlign = TextAlign.Center
    )

    // The current row takes its words from resolveRenderableWords using the whole block's lines.
    // The !! holds because isCurrent is true only when the block is non-null.
    val words: List<LyricWord> = if (isCurrent && !isSelectionMode.value) {
        resolveRenderableWords(line, currentBlock!!.lines)
    } else {
        line.words
    }

    // Word-by-word highlighting is only used for the active block outside selection mode
    val annotatedText = if (isCurrent && words.isNotEmpty() && !isSelectionMode.value) {
        // Rebuilt on each position change, since the highlighted words depend on the position.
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
        // Rows without words, and rows drawn in selection mode, show the plain line text.
        Text(
            text = line.content,
            modifier = itemModifier,
            lineHeight = 32.sp,
            style = textStyle
        )
    }
}

/**
 * Returns the visible item whose center is nearest the viewport center. Example: with a viewport
 * center of 400 and item centers at 350 and 470, the gaps are 50 and 70, so the first item wins.
 * Returns null for an empty list or when nothing is laid out, and clamps the index into
 * 0..itemCount-1.
 */
private fun resolveCenteredVisibleLyricIndex(
    listState: LazyListState,
    itemCount: Int
): Int? {
    if (itemCount <= 0) return null

    val layoutInfo = listState.layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    if (visibleItems.isEmpty()) return null

    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2

    return visibleItems.minByOrNull { itemInfo ->
        val itemCenter = itemInfo.offset + itemInfo.size / 2
        abs(itemCenter - viewportCenter)
    }?.index?.coerceIn(0, itemCount - 1)
}

/**
 * Animated centering, used by the centering effect and by row taps.
 */
suspend fun centerLyricItem(
    listState: LazyListState,
    index: Int
) {
    positionLyricItem(listState, index, animate = true)
}

/**
 * Instant centering, used for the first placement after a new list.
 */
private suspend fun snapLyricItemToCenter(
    listState: LazyListState,
    index: Int
) {
    positionLyricItem(listState, index, animate = false)
}

/**
 * If the item is not laid out, it first scrolls until the item is the first visible one. It then
 * reads the fresh layout and scrolls by the gap between the item's center and the viewport center.
 * Example: with a viewport center of 500 and an item spanning 620..700, its center is 660, so it
 * scrolls forward 160 px to move the item up to the middle. Gaps within 1 px are skipped. If the
 * item is still not laid out after the first step, it returns without the correction.
 */
private suspend fun positionLyricItem(
    listState: LazyListState,
    index: Int,
    animate: Boolean
) {
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
        if (animate) {
            listState.animateScrollToItem(index)
        } else {
            listState.scrollToItem(index)
        }
    }

    val itemInfo = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: return
    val layoutInfo = listState.layoutInfo
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
    val itemCenter = itemInfo.offset + itemInfo.size / 2
    val delta = (itemCenter - viewportCenter).toFloat()
    if (abs(delta) > 1f) {
        if (animate) {
            listState.animateScrollBy(delta)
        } else {
            listState.scrollBy(delta)
        }
    }
}
