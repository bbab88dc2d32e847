/*
 * Returns a lambda mapping an index to key(index, items[index]); an out-of-range index throws.
 */
package com.mimetix.monomusic.ui.screens

fun ExploreItemKey(
    key: (Int, Any) -> Any,
    items: List<Any>
): (Int) -> Any = { key(it, items[it]) }
