/*
 * A content-type function that returns null for every item.
 */
package com.mimetix.monomusic.ui.screens.tabs

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
