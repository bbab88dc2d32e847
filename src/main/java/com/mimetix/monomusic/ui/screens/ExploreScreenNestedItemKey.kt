package com.mimetix.monomusic.ui.screens

import com.mimetix.monomusic.data.Song

/**
 * Maps an index of [items] to the key of the item at that position,
 * for the nested `LazyListScope.items(...)` in ExploreScreen.
 */
internal class ExploreScreenNestedItemKey(
    private val key: (Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException outside items; keys must be unique among the nested rows.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
