/*
 * Adapts a flow of nullable song entities into a flow of nullable songs, subscribing upstream
 * through SongFlowByIdCollector each time it is collected.
 */
package com.mimetix.monomusic.data

internal class SongFlowById(private val unsafeTransformInlined: kotlinx.coroutines.flow.Flow<com.mimetix.monomusic.data.db.SongEntity?>) : kotlinx.coroutines.flow.Flow<com.mimetix.monomusic.data.Song?> { override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Song?>) { unsafeTransformInlined.collect(SongFlowByIdCollector(collector)) } }
