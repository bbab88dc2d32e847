package com.mimetix.monomusic.ui.player

import com.mimetix.monomusic.data.LyricLine

/**
 * A block of consecutive lyric lines.
 */
data class LyricBlock(
    val startIndex: Int,      // First line index in block
    val endIndex: Int,        // Last line index in block
    val lines: List<LyricLine> // Lines in this block
)
