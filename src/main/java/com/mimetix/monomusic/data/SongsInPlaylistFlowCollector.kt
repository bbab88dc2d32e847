/*
 * Maps every entity in each emitted list to a Song with toSong, keeping list order, then emits the
 * new list downstream; an empty list is emitted as empty.
 */
package com.mimetix.monomusic.data

internal class SongsInPlaylistFlowCollector(private val unsafeFlow: kotlinx.coroutines.flow.FlowCollector<List<Song>>) : kotlinx.coroutines.flow.FlowCollector<List<com.mimetix.monomusic.data.db.SongEntity>> { override suspend fun emit(entities: List<com.mimetix.monomusic.data.db.SongEntity>) { val songs = entities.map { entity -> entity.toSong() }
        unsafeFlow.emit(songs) } }
