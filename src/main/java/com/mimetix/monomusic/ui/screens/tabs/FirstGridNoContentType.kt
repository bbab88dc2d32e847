/*
 * Content-type function that returns null for every item it receives.
 */
package com.mimetix.monomusic.ui.screens.tabs

object FirstGridNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
