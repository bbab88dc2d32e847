/*
 * Orders entities ascending by title pinyin, or by plain title where pinyin is null.
 */
package com.mimetix.monomusic.data

import com.mimetix.monomusic.data.db.SongEntity

class SongTitleComparator : Comparator<SongEntity> {
    override fun compare(o1: SongEntity, o2: SongEntity): Int =
        compareValues(o1.titlePinyin ?: o1.title, o2.titlePinyin ?: o2.title)
}
