package com.mimetix.monomusic.ui.screens

import com.mimetix.monomusic.data.Song

/**
 * Default `contentType` of `LazyListScope.itemsIndexed(...)` in ExploreScreen:
 * every item gets the null content type.
 */
internal class ExploreScreenIndexedNoContentType(
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read throws IndexOutOfBoundsException for an index outside items before null is
        // returned.
        items[index]
        return null
    }
}
