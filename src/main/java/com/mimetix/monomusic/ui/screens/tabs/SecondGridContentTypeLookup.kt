/*
 * Content-type lookup by index over a fixed song list, delegating to a per-song function.
 */
package com.mimetix.monomusic.ui.screens.tabs

import com.mimetix.monomusic.data.Song

class SecondGridContentTypeLookup(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
