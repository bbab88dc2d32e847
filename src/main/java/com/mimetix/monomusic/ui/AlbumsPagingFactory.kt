package com.mimetix.monomusic.ui

import androidx.paging.PagingSource

internal class AlbumsPagingFactory(
    private val model: LibraryViewModel,
    private val option: com.mimetix.monomusic.data.SortOption,
    private val query: String
) : () -> PagingSource<Int, com.mimetix.monomusic.data.db.AlbumAggregate> {
    /**
     * Builds a new PagingSource on every call, because an invalidated one cannot be reused. Option
     * and query stay fixed.
     */
    override fun invoke(): PagingSource<Int, com.mimetix.monomusic.data.db.AlbumAggregate> =
        model.repository.getAlbumsPaging(option, query)
}
