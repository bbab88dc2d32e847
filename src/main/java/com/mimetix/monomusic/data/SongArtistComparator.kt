/*
 * Orders entities ascending by artist pinyin, or by plain artist where pinyin is null.
 */
package com.mimetix.monomusic.data

import com.mimetix.monomusic.data.db.SongEntity

class SongArtistComparator : Comparator<SongEntity> {
    override fun compare(o1: SongEntity, o2: SongEntity): Int =
        compareValues(o1.artistPinyin ?: o1.artist, o2.artistPinyin ?: o2.artist)
}
