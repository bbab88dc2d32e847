package com.mimetix.monomusic.ui.screens

import com.mimetix.monomusic.data.Song

/**
 * Maps an index of [items] to the key of the indexed item at that position,
 * for `LazyListScope.itemsIndexed(...)` in ExploreScreen.
 */
internal class ExploreScreenIndexedItemKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    /**
     * Passes the position as well as the song, so a key built from index changes whenever items
     * shift.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
