package com.mimetix.monomusic.ui

import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.utils.SettingsManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class SongsFlatMapper(
    private val model: MusicViewModel
) {
    /**
     * The sort option is read once per call, so a later sort change needs a new call.
     */
    suspend operator fun invoke(collector: FlowCollector<List<Song>>, enabledUrls: List<String>) {
        collector.emitAll(
            model.repository.getAvailableSongsFlow(enabledUrls, SettingsManager.getSortOption())
        )
    }
}
