/*
 * Turns LRC text into LyricLine entries sorted by start time in milliseconds. After normalising
 * line breaks and a leading BOM, it adds the first [offset:] value to the caller's offset and
 * scans each non-metadata line for time tags. Tags that split a line into several non-empty pieces
 * make one word-timed line; otherwise the stripped text is stored under each tag's time.
 */
package com.mimetix.monomusic.data

import java.util.regex.Pattern

object LyricParser {
    /**
     * The fraction after ':' or '.' is optional, so [01:02], [01:02.5] and [01:02:50] all match.
     */
    private val timePattern = Pattern.compile("\\[(\\d+):(\\d+)(?:[:.](\\d+))?]")
    /**
     * The offset line also matches here, so it is skipped once it has been read above.
     */
    private val metaPattern = Pattern.compile("^\\[(ti|ar|al|by|offset|total):.*\\]$", Pattern.CASE_INSENSITIVE)
    private val offsetPattern = Pattern.compile("^\\[offset:([+-]?\\d+)]$", Pattern.CASE_INSENSITIVE)

    fun parse(lrcContent: String, offset: Long = 0L): List<LyricLine> {
        val lines = mutableListOf<LyricLine>()
        val map = mutableMapOf<Long, String>()
        var hasSyncedLine = false
        val cleanContent = lrcContent
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .removePrefix("\uFEFF")
        // Only the first parsable offset counts; a value too large for Long gives null and is
        // skipped.
        val inlineOffset = cleanContent.lineSequence().mapNotNull {
            val trimmed = it.trim()
            offsetPattern.matcher(trimmed).takeIf { it.matches() }?.group(1)?.toLongOrNull()
        }.firstOrNull() ?: 0L
        val effectiveOffset = offset + inlineOffset

        cleanContent.lineSequence().forEach { line ->
            val text = line.trim()
            if (text.isBlank() || metaPattern.matcher(text).matches()) return@forEach

            val matcher = timePattern.matcher(text)
            if (matcher.find()) {
                // find() only tests for a tag; reset() rewinds so the loop below sees the first
                // one.
                matcher.reset()
                val wordTimes = mutableListOf<Pair<Long, Pair<Int, Int>>>()
                // 提取所有时间标签和对应的字符区间
                var match = matcher
                while (match.find()) {
                    val min = match.group(1)?.toLongOrNull() ?: 0L
                    val sec = match.group(2)?.toLongOrNull() ?: 0L
                    val msStr = match.group(3) ?: "0"
                    var ms = msStr.toLongOrNull() ?: 0L
                    
                    // 标准化毫秒 (补齐 3 位)
                    ms = when (msStr.length) {
                        1 -> ms * 100
                        2 -> ms * 10
                        else -> ms
                    }
                    // For example, [01:02.50] gives 60000 + 2000 + 500 = 62500.
                    val timeInMs = min * 60 * 1000 + sec * 1000 + ms
                    wordTimes.add(effectiveOffset + timeInMs to (match.start() to match.end()))
                }
                
                val words = mutableListOf<LyricWord>()
                wordTimes.forEachIndexed { index, (time, range) ->
                    val start = range.second // 当前标签的结束位置就是内容的开始
                    // Each piece runs from a tag's end to the next tag's start, so any text before
                    // the first tag is dropped.
                    val end = if (index + 1 < wordTimes.size) wordTimes[index + 1].second.first else text.length
                    
                    val content = if (end > start) text.substring(start, end) else ""
                    if (content.isNotEmpty()) {
                        words.add(LyricWord(time, content))
                    }
                }

                hasSyncedLine = true
                if (words.size > 1) {
                    // 这是一个逐字 LRC 行
                    val fullContent = words.joinToString("") { it.text }
                    if (fullContent.isNotBlank()) {
                        lines.add(LyricLine(words.first().time, fullContent, words))
                    }
                } else {
                    // 这是一个标准的行级歌词（或者只有一个字符的单词）
                    val content = timePattern.matcher(text).replaceAll("").trim()
                    if (content.isNotEmpty()) {
                        for ((time, _) in wordTimes) {
                            // Equal times from separate lines are joined with two spaces.
                            map[time] = if (map[time] == null) content else "${map[time]}  $content"
                        }
                    }
                }
            }
        }

        // When no line has a time tag, lines get times 0, 1000, 2000 and so on, plus the offset.
        if (!hasSyncedLine) {
            return cleanContent.lineSequence()
                .map { it.trim() }
                .filter { it.isNotBlank() && !metaPattern.matcher(it).matches() }
                .mapIndexed { index, content -> LyricLine(index * 1000L + effectiveOffset, content) }
                .toList()
        }

        val mapLines = map.map { (time, content) -> LyricLine(time, content) }
        // The sort is stable, so at equal times the map-built lines come before word-timed ones.
        return (mapLines + lines).sortedBy { it.time }
    }
}
