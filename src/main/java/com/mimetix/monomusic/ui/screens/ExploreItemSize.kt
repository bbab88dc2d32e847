/*
 * Holds a lambda that ignores its index and always returns 20.
 */
package com.mimetix.monomusic.ui.screens

val ExploreItemSize = { _: Int ->
    20
}
