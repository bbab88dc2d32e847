/*
 * Maps each PinyinUtils initial of a song title to the index of the first song with that initial;
 * the LinkedHashMap keeps the keys in first-seen order.
 */
package com.mimetix.monomusic.ui

import com.mimetix.monomusic.utils.PinyinUtils

internal fun buildAlphabetIndex(songs: List<com.mimetix.monomusic.data.Song>): Map<String, Int> {
    val out = LinkedHashMap<String, Int>()
    songs.forEachIndexed { index, song ->
        val key = PinyinUtils.getInitial(song.title)
        if (!out.containsKey(key)) out[key] = index
    }
    return out
}
