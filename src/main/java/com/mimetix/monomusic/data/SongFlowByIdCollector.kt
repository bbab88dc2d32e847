/*
 * Converts each upstream entity with toSong before emitting it downstream; a null entity is passed
 * on as null rather than skipped.
 */
package com.mimetix.monomusic.data

internal class SongFlowByIdCollector(private val unsafeFlow: kotlinx.coroutines.flow.FlowCollector<Song?>) : kotlinx.coroutines.flow.FlowCollector<com.mimetix.monomusic.data.db.SongEntity?> { override suspend fun emit(entity: com.mimetix.monomusic.data.db.SongEntity?) { val song = entity?.toSong()
        unsafeFlow.emit(song) } }
