/*
 * Merges the filter triple, the browse-context triple and the remote-source settings into one
 * PagedParams. Base URLs of enabled WebDAV sources, then of enabled Subsonic sources, are given a
 * trailing slash and collected as source IDs. A URL that okhttp cannot parse is dropped.
 */
package com.mimetix.monomusic.ui

import com.mimetix.monomusic.data.SongFilter
import com.mimetix.monomusic.data.SortOption
import com.mimetix.monomusic.utils.SubsonicSource
import com.mimetix.monomusic.utils.WebDavSource
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class PagedParamsCombiner() {
    fun combine(
        filterState: Triple<String, SongFilter, SortOption>,
        contextState: Triple<String?, String?, String?>,
        params: LibraryViewModel.SettingsParams
    ): LibraryViewModel.PagedParams {
        val (query, filter, sort) = filterState
        val (path, artist, album) = contextState
        // Destructuring is positional, so this order must match the SettingsParams component
        // order.
        val (enabled, sources, sbEnabled, sbSources) = params
        
        // Normalized base URLs of the enabled WebDAV and Subsonic sources
        val enabledSourceIds = mutableListOf<String>()
        
        if (enabled) {
        sources.filter { it.enabled }.forEach { source ->
            source.url.let {
                val sourceUrl = if (it.endsWith("/")) it else "$it/"
                sourceUrl.toHttpUrlOrNull()?.let { httpUrl ->
                    enabledSourceIds.add(httpUrl.toString())
                    }
                }
            }
        }
        
        // Add Subsonic Source IDs if enabled
        if (sbEnabled) {
            sbSources.filter { it.enabled }.forEach { source ->
                source.url.let {
                    val sourceUrl = if (it.endsWith("/")) it else "$it/"
                    sourceUrl.toHttpUrlOrNull()?.let { httpUrl ->
                        enabledSourceIds.add(httpUrl.toString())
                    }
                }
            }
        }
        
        // The remote flag is true when either kind is on, even if no URL parsed, and duplicate IDs
        // are kept.
        return LibraryViewModel.PagedParams(
            query, filter, sort, path, artist, album, 
            enabled || sbEnabled, 
            enabledSourceIds
        )
    }
}
