/*
 * Builds each queue row's key by passing its index and song to key.
 */
package com.mimetix.monomusic.ui.screens

import com.mimetix.monomusic.data.Song

private class QueueItemKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
