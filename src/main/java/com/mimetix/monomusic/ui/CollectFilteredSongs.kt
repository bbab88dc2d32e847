/*
 * Collects the base URLs of the enabled wd and sb sources, each group only when its flag is on. It
 * then asks the repository for the filtered, sorted songs and emits that one list to the
 * collector.
 */
package com.mimetix.monomusic.ui

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal suspend fun collectFilteredSongs(
    collector: kotlinx.coroutines.flow.FlowCollector<List<com.mimetix.monomusic.data.Song>>,
    settings: LibraryViewModel.SettingsParams,
    model: LibraryViewModel,
    filter: Triple<String, com.mimetix.monomusic.data.SongFilter, com.mimetix.monomusic.data.SortOption>,
    context: Triple<String?, String?, String?>
) {
    val cloudPrefixes = mutableListOf<String>()
    if (settings.wdEnabled) {
        settings.wdSources.filter { it.enabled }.forEach {
            val normalizedUrl =
                (if (it.url.endsWith("/")) it.url else "${it.url}/").toHttpUrlOrNull()
            // URLs that fail to parse give null and are dropped.
            normalizedUrl?.let { url -> cloudPrefixes.add(url.toString()) }
        }
    }
    if (settings.sbEnabled) {
        settings.sbSources.filter { it.enabled }.forEach {
            val normalizedUrl =
                (if (it.url.endsWith("/")) it.url else "${it.url}/").toHttpUrlOrNull()
            normalizedUrl?.let { url -> cloudPrefixes.add(url.toString()) }
        }
    }
    collector.emit(
        model.repository.getSongsFiltered(
            filter.second,
            filter.first,
            filter.third,
            context.first,
            context.second,
            context.third,
            settings.wdEnabled || settings.sbEnabled,
            cloudPrefixes
        )
    )
}
