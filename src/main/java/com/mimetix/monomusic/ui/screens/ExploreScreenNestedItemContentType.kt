package com.mimetix.monomusic.ui.screens

import com.mimetix.monomusic.data.Song

/**
 * Maps an index of [items] to the content type of the item at that position,
 * for the nested `LazyListScope.items(...)` in ExploreScreen.
 */
internal class ExploreScreenNestedItemContentType(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException outside items; rows with equal returned values may reuse
     * each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
