/*
 * Adapts a flow of entity lists into a flow of song lists, subscribing upstream anew through
 * SongsInPlaylistFlowCollector on every collect call.
 */
package com.mimetix.monomusic.data

internal class SongsInPlaylistFlow(private val unsafeTransformInlined: kotlinx.coroutines.flow.Flow<List<com.mimetix.monomusic.data.db.SongEntity>>) : kotlinx.coroutines.flow.Flow<List<Song>> { override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Song>>) { unsafeTransformInlined.collect(SongsInPlaylistFlowCollector(collector)) } }
