/*
 * A lyric line with its start in milliseconds, its text, and optional timed words.
 */
package com.mimetix.monomusic.data

data class LyricLine(val time: Long, val content: String, val words: List<LyricWord> = emptyList())
