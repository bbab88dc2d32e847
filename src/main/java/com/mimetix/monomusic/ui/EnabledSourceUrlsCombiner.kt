package com.mimetix.monomusic.ui

import com.mimetix.monomusic.utils.SubsonicSource
import com.mimetix.monomusic.utils.WebDavSource

internal class EnabledSourceUrlsCombiner(
    private val model: MusicViewModel
) {
    /**
     * The result comes only from model.getEnabledSourceUrls(); the flags and source lists passed
     * in are not read.
     */
    suspend operator fun invoke(
        webDavEnabled: Boolean,
        webDavSources: List<WebDavSource>,
        subsonicEnabled: Boolean,
        subsonicSources: List<SubsonicSource>
    ): List<String> = model.getEnabledSourceUrls()
}
