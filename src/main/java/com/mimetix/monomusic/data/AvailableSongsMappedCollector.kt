/*
 * Maps each emitted entity list to songs, keeping order, and forwards it; an empty list is
 * forwarded as empty.
 */
package com.mimetix.monomusic.data

import com.mimetix.monomusic.data.db.SongEntity
import kotlinx.coroutines.flow.FlowCollector

class AvailableSongsMappedCollector(
    private val collector: FlowCollector<List<Song>>,
) : FlowCollector<List<SongEntity>> {
    override suspend fun emit(value: List<SongEntity>) {
        collector.emit(value.map { entity -> entity.toSong() })
    }
}
