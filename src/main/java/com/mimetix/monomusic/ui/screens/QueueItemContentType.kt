/*
 * Indexes items at the given index, then gives every queue row a null content type.
 */
package com.mimetix.monomusic.ui.screens

import com.mimetix.monomusic.data.Song

private class QueueItemContentType(
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
