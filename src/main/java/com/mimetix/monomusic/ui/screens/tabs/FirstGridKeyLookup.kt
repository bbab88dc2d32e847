/*
 * Maps a grid position to the key of the playlist at that index.
 */
package com.mimetix.monomusic.ui.screens.tabs

import com.mimetix.monomusic.data.db.PlaylistEntity

// 播放列表网格
class FirstGridKeyLookup(
    private val key: (PlaylistEntity) -> Any,
    private val items: List<PlaylistEntity>,
) : (Int) -> Any {
    /**
     * The index must fall within items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
