package com.mimetix.monomusic.ui.screens

import com.mimetix.monomusic.data.Song

/**
 * Maps an index of [items] to the key of the item at that position,
 * for `LazyListScope.items(...)` in ExploreScreen.
 */
internal class ExploreScreenItemKey(
    private val key: (Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException outside items; keys must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
