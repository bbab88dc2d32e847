/*
 * Ignores its argument and always returns null, whatever item is passed.
 */
package com.mimetix.monomusic.ui.screens

internal object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(song: Any?): Any? {
        return null
    }
}
