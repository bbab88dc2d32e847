package com.mimetix.monomusic.data

import com.mimetix.monomusic.data.db.SongEntity

// Newest first: arguments are swapped on purpose.
class SongDateModifiedDescComparator : Comparator<SongEntity> {
    /**
     * Equal dateModified values return 0, leaving their order to the sort.
     */
    override fun compare(o1: SongEntity, o2: SongEntity): Int =
        compareValues(o2.dateModified, o1.dateModified)
}
