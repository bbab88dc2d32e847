/*
 * Renders one artist row of a lazy list. It looks up the aggregate at the given index and takes
 * its artist name and representative cover, which may be null. It then passes both, with the fixed
 * colours and a remembered click handler, to ArtistItem.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.mimetix.monomusic.data.db.ArtistAggregate
import com.mimetix.monomusic.ui.MusicViewModel

internal class ArtistItemContent(
    private val items: List<ArtistAggregate>,
    private val contentColor: Color,
    private val cardBgColor: Color,
    private val borderColor: Color,
    private val viewModel: MusicViewModel,
    private val onCategoryClick: () -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val artistAgg: ArtistAggregate = items.get(index)
        val artist: String = artistAgg.artist
        val coverPath: String? = artistAgg.representativeCover
        // Keyed on viewModel and onCategoryClick, so recompositions reuse one ArtistCategoryClick
        // object until either key changes.
        val onClick = remember(viewModel, onCategoryClick) {
            ArtistCategoryClick(viewModel, onCategoryClick)
        }
        ArtistItem(
            artist,
            coverPath,
            contentColor,
            cardBgColor,
            borderColor,
            onClick
        )
    }
}
