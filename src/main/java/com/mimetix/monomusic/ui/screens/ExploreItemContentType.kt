/*
 * Returns a lambda that indexes items, throwing when out of range, then always yields null.
 */
package com.mimetix.monomusic.ui.screens

fun ExploreItemContentType(
    items: List<Any>
): (Int) -> Any? {
    return { items[it]; null }
}
