/*
 * Builds a list item key by passing each index and its preset name to key.
 */
package com.mimetix.monomusic.ui.player

internal class EqPresetKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(
        index: Int
    ): Any {
        return key(index, items[index])
    }

}
