/*
 * Wraps the source so every collection runs it through the mapping collector, yielding one song
 * list per entity list.
 */
package com.mimetix.monomusic.data

import com.mimetix.monomusic.data.db.SongEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BlacklistedSongsMappedFlow(
    private val source: Flow<List<SongEntity>>,
) : Flow<List<Song>> {
    override suspend fun collect(collector: FlowCollector<List<Song>>) {
        source.collect(BlacklistedSongsMappedCollector(collector))
    }
}
