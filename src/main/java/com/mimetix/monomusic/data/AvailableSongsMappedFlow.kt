/*
 * Each collection collects the source anew, passing every entity list through the mapping
 * collector with no sorting or buffering.
 */
package com.mimetix.monomusic.data

import com.mimetix.monomusic.data.db.SongEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AvailableSongsMappedFlow(
    private val source: Flow<List<SongEntity>>,
) : Flow<List<Song>> {
    override suspend fun collect(collector: FlowCollector<List<Song>>) {
        source.collect(AvailableSongsMappedCollector(collector))
    }
}
