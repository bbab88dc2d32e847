/*
 * Turns a span function written per playlist into one keyed by grid position, passing the grid's
 * span scope through as the receiver.
 */
package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.mimetix.monomusic.data.db.PlaylistEntity

class FirstGridSpanLookup(
    private val span: LazyGridItemSpanScope.(PlaylistEntity) -> GridItemSpan,
    private val items: List<PlaylistEntity>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // The scope becomes the receiver of span.
        return scope.span(items[index])
    }
}
