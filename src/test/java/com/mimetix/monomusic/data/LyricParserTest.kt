/*
 * Checks LyricParser on timed LRC text, on a word-timed line and on untimed text.
 */
package com.mimetix.monomusic.data

import org.junit.Assert.assertEquals
import org.junit.Test

class LyricParserTest {
    @Test
    fun parsesTimedLinesWithInlineAndCallerOffset() {
        val lrc = "[ti:Song]\n[offset:+100]\n[00:01.5]First\n[00:03.25][00:05.00]Twice\n[00:02.000]Second"
        // Both offsets add: [00:01.5] reads as 1500 ms, plus 100 plus 50 gives 1650. Lines come
        // out sorted by time, and a line with two stamps appears twice.
        val lines = LyricParser.parse(lrc, offset = 50)
        assertEquals(
            listOf(1650L to "First", 2150L to "Second", 3400L to "Twice", 5150L to "Twice"),
            lines.map { it.time to it.content }
        )
    }

    @Test
    fun wordTimedLineKeepsItsWords() {
        val line = LyricParser.parse("[00:01.00]Hel[00:01.50]lo").single()
        assertEquals(1000L, line.time)
        assertEquals("Hello", line.content)
        assertEquals(listOf(LyricWord(1000, "Hel"), LyricWord(1500, "lo")), line.words)
    }

    @Test
    fun plainTextIsSpacedOneSecondApart() {
        val lines = LyricParser.parse("[ar:Someone]\nOne\n\nTwo")
        assertEquals(listOf(0L to "One", 1000L to "Two"), lines.map { it.time to it.content })
    }
}
