package com.mimetix.monomusic.ui.player

/**
 * Every index maps to the same null content type, so all items are treated alike.
 */
class ItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Only checks that the index is in range; items have no content type.
        items[index]
        return null
    }
}
