package com.mimetix.monomusic.ui

import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.SongFilter
import com.mimetix.monomusic.data.SortOption
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

internal class FilteredSongsFlatMapLatest(private val model: LibraryViewModel) {
    suspend operator fun invoke(
        collector: FlowCollector<List<Song>>,
        input: Triple<Triple<String, SongFilter, SortOption>, Triple<String?, String?, String?>, LibraryViewModel.SettingsParams>
    ) {
        val (mainParams, browseParams, settingsParams) = input
        // Wrapping in flow delays the cachedFilteredSongs call until collection starts, rather
        // than running it when invoked.
        collector.emitAll(flow {
            collectFilteredSongs(this, settingsParams, model, mainParams, browseParams)
        })
    }
}
