/*
 * Maps any preset index to a null content type; an index outside items throws.
 */
package com.mimetix.monomusic.ui.player

internal class EqPresetContentType(
    private val items: List<String>
) : Function1<Int, String?> {
    override fun invoke(
        p1: Int
    ): String? {
        items[p1]
        return null
    }
}
