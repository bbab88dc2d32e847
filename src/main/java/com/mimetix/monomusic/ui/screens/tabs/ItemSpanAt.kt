/*
 * Adapts a per-item grid span function to the index-based form the grid calls, passing the span
 * scope through unchanged.
 */
package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanAt(
    private val itemSpan: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val currentItems: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside currentItems throws IndexOutOfBoundsException instead of falling back to a
     * default span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        itemSpan(scope, currentItems[index])
}
