/*
 * Builds each list key from the index and the item at it.
 */
package com.mimetix.monomusic.ui.player

class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
