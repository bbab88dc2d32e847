/*
 * Pairs a lyric word's text with a time value, immutably.
 */
package com.mimetix.monomusic.data

/**
 * Data class equality compares time and text together.
 */
data class LyricWord(
    val time: Long,
    val text: String
)
