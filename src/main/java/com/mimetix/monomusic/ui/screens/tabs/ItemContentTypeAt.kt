/*
 * Adapts a function that gives an item's content type so that it works by index, reading the item
 * from the captured list.
 */
package com.mimetix.monomusic.ui.screens.tabs

internal class ItemContentTypeAt(
    private val itemContentType: (Any?) -> Any?,
    private val currentItems: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = itemContentType(currentItems[index])
}
