/*
 * Packs the filter triple, the context triple and the settings into one Triple that matches
 * collectFilteredSongs' parameters.
 */
package com.mimetix.monomusic.ui

import com.mimetix.monomusic.data.SongFilter
import com.mimetix.monomusic.data.SortOption

internal fun combineCachedFilteredSongs(
    filter: Triple<String, SongFilter, SortOption>,
    context: Triple<String?, String?, String?>,
    settings: LibraryViewModel.SettingsParams
) = Triple(filter, context, settings)
