/*
 * Adapts a per-playlist content-type function into a lookup by grid index over a fixed playlist
 * list.
 */
package com.mimetix.monomusic.ui.screens.tabs

import com.mimetix.monomusic.data.db.PlaylistEntity

class FirstGridContentTypeLookup(
    private val contentType: (PlaylistEntity) -> Any?,
    private val items: List<PlaylistEntity>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
