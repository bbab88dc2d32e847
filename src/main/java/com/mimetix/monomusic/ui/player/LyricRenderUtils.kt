/*
 * Turns timed lyric lines into styled text for a karaoke-style display and groups lines that share
 * one timestamp into blocks. The playback position selects the block. Each line in that block
 * passes through resolveRenderableWords, which keeps real word timings or spreads the words over a
 * timed sibling line. Each word is then tinted by how far playback has moved through it.
 * rememberSmoothPlaybackPosition supplies a position that glides between the player's coarse
 * updates, so that progress grows smoothly.
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import com.mimetix.monomusic.data.LyricLine
import com.mimetix.monomusic.data.LyricWord
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Each word is appended first, so its span runs from the length before the append to the length
 * after it. Word progress is measured against the full list, so the next word's start time bounds
 * the current one.
 */
fun buildWordAnnotatedString(
    words: List<LyricWord>,
    currentPosition: Long,
    baseColor: Color,
    highlightColor: Color,
    highlightWeight: FontWeight = FontWeight.ExtraBold
): AnnotatedString {
    return buildAnnotatedString {
        words.forEachIndexed { index, word ->
            val start = length
            append(word.text)
            val progress = calculateWordHighlightProgress(
                words = words,
                index = index,
                currentPosition = currentPosition
            )
            // Unreached words keep the surrounding style. From progress 0.85 upward the word takes
            // highlightWeight, and below that it is Bold.
            if (progress > 0f) {
                addStyle(
                    SpanStyle(
                        color = lerp(baseColor, highlightColor, progress),
                        fontWeight = if (progress >= 0.85f) highlightWeight else FontWeight.Bold
                    ),
                    start,
                    length
                )
            }
        }
    }
}

fun resolveRenderableWords(
    line: LyricLine,
    blockLines: List<LyricLine> = listOf(line)
): List<LyricWord> {
    if (line.words.isEmpty()) {
        return emptyList()
    }
    // Words whose times advance somewhere keep their own timings. A line with a single word counts
    // as advancing.
    if (line.words.hasProgressiveWordTimings()) {
        return line.words
    }

    // Borrow the timing span of the longest properly timed line in the same block
    val referenceWords = blockLines
        .asSequence()
        .filter { it !== line }
        .map(LyricLine::words)
        .filter { it.isNotEmpty() && it.hasProgressiveWordTimings() }
        .maxByOrNull(List<LyricWord>::estimateLineDuration)
        ?: return line.words

    return distributeWordTimings(
        targetWords = line.words,
        referenceWords = referenceWords
    )
}

fun buildLyricBlockAnnotatedString(
    lines: List<LyricLine>,
    currentPosition: Long,
    baseColor: Color,
    highlightColor: Color,
    highlightWeight: FontWeight = FontWeight.ExtraBold
): AnnotatedString {
    return buildAnnotatedString {
        lines.forEachIndexed { index, line ->
            if (index > 0) {
                append('\n')
            }

            // Passing the whole block lets an untimed line borrow timings from a timed sibling
            // line.
            val words = resolveRenderableWords(line, lines)
            if (words.isNotEmpty()) {
                append(
                    buildWordAnnotatedString(
                        words = words,
                        currentPosition = currentPosition,
                        baseColor = baseColor,
                        highlightColor = highlightColor,
                        highlightWeight = highlightWeight
                    )
                )
            } else {
                // Lines without words fall back to their plain content.
                append(formatLyricLineText(line))
            }
        }
    }
}

fun resolveCurrentLyricBlock(
    lyrics: List<LyricLine>,
    currentPosition: Long
): LyricBlock? {
    if (lyrics.isEmpty()) {
        return null
    }

    // Before the first timestamp indexOfLast returns -1, so the first block is shown.
    val activeTimestampIndex = lyrics.indexOfLast { it.time <= currentPosition }
    val safeIndex = if (activeTimestampIndex == -1) 0 else activeTimestampIndex
    return resolveLyricBlockAt(lyrics, safeIndex)
}

fun resolvePreviousLyricBlock(
    lyrics: List<LyricLine>,
    currentBlock: LyricBlock?
): LyricBlock? {
    // A block that starts at index 0 has no predecessor.
    if (currentBlock == null || currentBlock.startIndex <= 0) {
        return null
    }
    return resolveLyricBlockAt(lyrics, currentBlock.startIndex - 1)
}

fun resolveNextLyricBlock(
    lyrics: List<LyricLine>,
    currentBlock: LyricBlock?
): LyricBlock? {
    if (currentBlock == null || currentBlock.endIndex >= lyrics.lastIndex) {
        return null
    }
    return resolveLyricBlockAt(lyrics, currentBlock.endIndex + 1)
}

fun formatLyricBlockText(
    block: LyricBlock?,
    separator: String = "\n",
    mergedLineSeparator: String = "\n"
): String {
    // A null block gives an empty string.
    return block?.lines
        ?.joinToString(separator) { formatLyricLineText(it, mergedLineSeparator) }
        .orEmpty()
}

@Composable
fun rememberSmoothPlaybackPosition(
    currentPosition: Long,
    isPlaying: Boolean
): Long {
    // The initial value is captured once; later positions reach the Animatable only through the
    // effect below.
    val animatedPosition = remember { Animatable(currentPosition.toFloat()) }

    LaunchedEffect(currentPosition, isPlaying) {
        val targetPosition = currentPosition.toFloat()
        val delta = abs(targetPosition - animatedPosition.value)

        // Differences under 1 ms are ignored.
        if (delta < 1f) {
            return@LaunchedEffect
        }

        // Large jumps (seeks) or a paused player snap instead of animating
        if (!isPlaying || delta > 1200f) {
            animatedPosition.snapTo(targetPosition)
            return@LaunchedEffect
        }

        // The duration equals the gap in milliseconds, clamped to 90..420. For example, a 50 ms
        // gap animates over 90 ms, 300 ms over 300 ms, and 800 ms over 420 ms.
        val syncDuration = delta.toInt().coerceIn(90, 420)
        animatedPosition.animateTo(
            targetPosition,
            animationSpec = tween(durationMillis = syncDuration, easing = LinearEasing)
        )
    }

    return animatedPosition.value.toLong()
}

private fun calculateWordHighlightProgress(
    words: List<LyricWord>,
    index: Int,
    currentPosition: Long
): Float {
    val word = words[index]
    // At or before its start time a word has zero progress.
    if (currentPosition <= word.time) {
        return 0f
    }

    // A word ends where the next begins. For a word at 1000 followed by one at 1400, position 1100
    // gives 100/400 = 0.25.
    val endTime = words.getOrNull(index + 1)?.time
        ?: (word.time + estimateWordDuration(words, index))

    // Keeping the duration at 1 or more avoids dividing by zero when two words share a time.
    val duration = (endTime - word.time).coerceAtLeast(1L)
    return ((currentPosition - word.time).toFloat() / duration.toFloat()).coerceIn(0f, 1f)
}

private fun estimateWordDuration(
    words: List<LyricWord>,
    index: Int
): Long {
    val previousGap = if (index > 0) {
        words[index].time - words[index - 1].time
    } else {
        0L
    }
    // The gap from the previous word is clamped to 120..420. The first word has a gap of 0, so it
    // gets 120, and a 500 ms gap gives 420.
    return previousGap.coerceIn(120L, 420L)
}

private fun formatLyricLineText(
    line: LyricLine,
    mergedLineSeparator: String = "\n"
): String {
    // Each pair of spaces in the content is replaced by mergedLineSeparator.
    return line.content.replace("  ", mergedLineSeparator)
}

private fun resolveLyricBlockAt(
    lyrics: List<LyricLine>,
    anchorIndex: Int
): LyricBlock {
    // lyrics must be non-empty, since coerceIn throws when lastIndex is -1. Lines sharing a time
    // are only grouped when they are adjacent.
    val safeAnchor = anchorIndex.coerceIn(0, lyrics.lastIndex)
    val blockTime = lyrics[safeAnchor].time

    var startIndex = safeAnchor
    while (startIndex > 0 && lyrics[startIndex - 1].time == blockTime) {
        startIndex--
    }

    var endIndex = safeAnchor
    while (endIndex < lyrics.lastIndex && lyrics[endIndex + 1].time == blockTime) {
        endIndex++
    }

    return LyricBlock(
        startIndex = startIndex,
        endIndex = endIndex,
        lines = lyrics.subList(startIndex, endIndex + 1)
    )
}

private fun List<LyricWord>.hasProgressiveWordTimings(): Boolean {
    if (size <= 1) {
        return true
    }
    // The result is false only when no adjacent pair increases. For example, times 0,0,0 give
    // false and 0,0,500 give true.
    return zipWithNext().any { (current, next) -> next.time > current.time }
}

private fun List<LyricWord>.estimateLineDuration(): Long {
    if (isEmpty()) {
        return 0L
    }

    // For times 1000, 1300 and 1700, the last gap of 400 gives 420, so the duration is
    // 1700+420-1000 = 1120.
    return (
        this[lastIndex].time +
            estimateWordDuration(this, lastIndex) -
            first().time
        ).coerceAtLeast(
            estimateWordDuration(this, lastIndex)
        )
}

// Spreads the words evenly across the reference line's duration
private fun distributeWordTimings(
    targetWords: List<LyricWord>,
    referenceWords: List<LyricWord>
): List<LyricWord> {
    if (targetWords.size <= 1) {
        return targetWords
    }

    val startTime = targetWords.first().time
    val referenceDuration = referenceWords.estimateLineDuration().coerceAtLeast(120L)
    val wordCount = targetWords.size.toFloat()

    return targetWords.mapIndexed { index, word ->
        val offset = index * referenceDuration / wordCount
        word.copy(time = startTime + offset.roundToLong())
    }
}
