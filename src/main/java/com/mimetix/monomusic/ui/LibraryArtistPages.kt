package com.mimetix.monomusic.ui

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.mimetix.monomusic.data.SortOption
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun LibraryViewModel.emitArtistPages(
    collector: FlowCollector<PagingData<Any>>,
    pair: Pair<SortOption, String>
) {
    val (option, query) = pair
    // The factory builds a new source on each call, since a Pager needs a fresh PagingSource after
    // every invalidation.
    val pager = Pager(
        config = PagingConfig(pageSize = 60),
        pagingSourceFactory = { pagedArtistsSource(option, query) },
    )
    collector.emitAll(pager.flow)
}
