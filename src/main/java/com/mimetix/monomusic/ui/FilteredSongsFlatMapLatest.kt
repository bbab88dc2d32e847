package com.mimetix.monomusic.ui

import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.SongFilter
import com.mimetix.monomusic.data.SortOption
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

internal class FilteredSongsFlatMapLatest(private val model: LibraryViewModel) {
    suspend operator fun invoke(
        collector: FlowCollector<List<Song>>,
        input: Triple<Triple<String, SongFilter, SortOption>, Triple<String?, String?, String?>, LibraryViewModel.SettingsParams>
    ) {
        val (mainParams, browseParams, settingsParams) = input
        // Wrapping in flow delays the cachedFilteredSongs call until collection starts, rather
        // than running it when invoked.
        // Re-run on every change to the songs table (scans, favourites, blacklist, edits), so the
        // snapshot behind the letter index and scroll-to-current follows the library.
        collector.emitAll(model.repository.getAllSongsFlow().transformLatest {
            collectFilteredSongs(this, settingsParams, model, mainParams, browseParams)
        })
    }
}
