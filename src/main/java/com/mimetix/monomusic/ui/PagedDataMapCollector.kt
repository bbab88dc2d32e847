package com.mimetix.monomusic.ui

import androidx.paging.PagingData
import androidx.paging.map
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.db.SongEntity
import com.mimetix.monomusic.data.toSong
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class PagedDataMapCollector<T>(private val collector: FlowCollector<PagingData<Song>>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Type arguments are erased, so only PagingData is checked here. A wrong element type
        // fails later, inside toSong.
        val pagedDataEntity = value as PagingData<SongEntity>
        collector.emit(pagedDataEntity.map { it.toSong() })
    }
}
