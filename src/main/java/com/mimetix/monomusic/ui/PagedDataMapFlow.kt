package com.mimetix.monomusic.ui

import androidx.paging.PagingData
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.db.SongEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts entity pages to Song pages. Each collect starts its own collection of source.
 */
class PagedDataMapFlow(private val source: Flow<PagingData<SongEntity>>) :
    Flow<PagingData<Song>> {
    override suspend fun collect(collector: FlowCollector<PagingData<Song>>) {
        source.collect(PagedDataMapCollector(collector))
    }
}
