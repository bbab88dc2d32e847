package com.mimetix.monomusic.ui

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.mimetix.monomusic.data.Song
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private class PagedSongsFlatMapLatest(private val model: LibraryViewModel) {
    suspend operator fun invoke(
        collector: FlowCollector<PagingData<Song>>,
        params: LibraryViewModel.PagedParams
    ) {
        val (query, filter, sort, folderPath, artistFilter, albumFilter, remoteEnabled, enabledSourceIds) = params
        
        // A new Pager is built for every params value. Pages load 50 at a time, with placeholders
        // for rows not yet loaded.
        val pagingSource = Pager(
            config = PagingConfig(pageSize = 50, enablePlaceholders = true),
            pagingSourceFactory = {
                model.repository.getSongsPaging(
                    filter,
                    query,
                    sort,
                    folderPath,
                    artistFilter,
                    albumFilter,
                    remoteEnabled,
                    enabledSourceIds
                )
            }
        ).flow
        // Suspends until the collector is cancelled.
        collector.emitAll(PagedDataMapFlow(pagingSource))
    }
}
