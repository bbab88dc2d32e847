/*
 * Key lookup by index over a song list, delegating to a per-song key function.
 */
package com.mimetix.monomusic.ui.screens.tabs

import com.mimetix.monomusic.data.Song

class SecondGridKeyLookup(
    private val key: (Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
