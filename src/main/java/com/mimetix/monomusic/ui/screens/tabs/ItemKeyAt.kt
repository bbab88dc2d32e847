/*
 * Turns a per-item key function into a per-index one over a fixed list of items.
 */
package com.mimetix.monomusic.ui.screens.tabs

internal class ItemKeyAt(
    private val itemKey: (Any?) -> Any,
    private val currentItems: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = itemKey(currentItems[index])
}
