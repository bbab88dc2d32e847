package com.mimetix.monomusic.player

import com.mimetix.monomusic.data.Song

import java.util.ArrayList

internal fun filterOutRemovedSongs(
    currentList: List<Song>,
    idsToRemove: Set<String>
): List<Song> {
    val newList = ArrayList<Song>()
    for (s in currentList) {
        // Ids are matched by string form, so idsToRemove must hold id.toString() values.
        if (!idsToRemove.contains(s.id.toString())) {
            newList.add(s)
        }
    }
    return newList
}
