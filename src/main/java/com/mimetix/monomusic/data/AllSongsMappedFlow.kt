/*
 * Cold flow that re-sorts each list of song entities from the source by the chosen option and
 * emits it as songs.
 */
package com.mimetix.monomusic.data

import com.mimetix.monomusic.data.db.SongEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AllSongsMappedFlow(
    private val source: Flow<List<SongEntity>>,
    private val sort: SortOption,
) : Flow<List<Song>> {
    override suspend fun collect(collector: FlowCollector<List<Song>>) {
        source.collect(AllSongsSortingCollector(collector, sort))
    }
}
