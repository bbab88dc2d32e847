package com.mimetix.monomusic.ui.screens.tabs

object FirstGridNoKey : (Any?) -> Nothing? {
    /**
     * Always returns null whatever the item; the argument is ignored.
     */
    override fun invoke(item: Any?): Nothing? = null
}
