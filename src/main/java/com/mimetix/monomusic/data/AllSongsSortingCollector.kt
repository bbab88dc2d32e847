/*
 * Sorts each incoming entity list by the configured option, maps every entity to a song, and
 * forwards the list downstream.
 */
package com.mimetix.monomusic.data

import com.mimetix.monomusic.data.db.SongEntity
import kotlinx.coroutines.flow.FlowCollector

class AllSongsSortingCollector(
    private val collector: FlowCollector<List<Song>>,
    private val sort: SortOption,
) : FlowCollector<List<SongEntity>> {
    override suspend fun emit(value: List<SongEntity>) {
        val sorted = when (sort) {
            // The pinyin key is used when non-null, else the title; ties keep source order.
            SortOption.TITLE -> value.sortedBy { entity -> entity.titlePinyin ?: entity.title }
            SortOption.ARTIST -> value.sortedBy { entity -> entity.artistPinyin ?: entity.artist }
            SortOption.DATE_ADDED -> value.sortedByDescending { entity -> entity.dateModified }
        }
        collector.emit(sorted.map { entity -> entity.toSong() })
    }
}
