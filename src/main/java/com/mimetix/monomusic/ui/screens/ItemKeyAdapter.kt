/*
 * Maps an index to its item's key by applying the key function to items[index].
 */
package com.mimetix.monomusic.ui.screens

internal class ItemKeyAdapter(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
