/*
 * Converts each entity list into songs in source order and emits it, suspending until the
 * downstream collector returns.
 */
package com.mimetix.monomusic.data

import com.mimetix.monomusic.data.db.SongEntity
import kotlinx.coroutines.flow.FlowCollector

class BlacklistedSongsMappedCollector(
    private val collector: FlowCollector<List<Song>>,
) : FlowCollector<List<SongEntity>> {
    override suspend fun emit(value: List<SongEntity>) {
        collector.emit(value.map { entity -> entity.toSong() })
    }
}
