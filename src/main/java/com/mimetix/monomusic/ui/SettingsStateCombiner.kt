/*
 * Packs the WebDAV and Subsonic enabled flags and source lists into one SettingsParams, in the
 * positional order PagedParamsCombiner destructures.
 */
package com.mimetix.monomusic.ui

import com.mimetix.monomusic.utils.SubsonicSource
import com.mimetix.monomusic.utils.WebDavSource

internal class SettingsStateCombiner() {
    fun combine(
        wdEnabled: Boolean,
        wdSources: List<WebDavSource>,
        sbEnabled: Boolean,
        sbSources: List<SubsonicSource>
    ): LibraryViewModel.SettingsParams {
        return LibraryViewModel.SettingsParams(wdEnabled, wdSources, sbEnabled, sbSources)
    }
}
