package com.mimetix.monomusic.utils

class SubsonicAuthenticator : MusicAuthenticator {
    override fun matches(url: String): Boolean {
        val sources = SettingsManager.subsonicSources.value
        return sources.any { it.enabled && url.contains(it.url.trimEnd('/')) }
    }

    /**
     * Returns null for every URL.
     */
    override fun getAuthHeader(url: String): String? {
        // Subsonic sources send no auth header
        return null
    }
}
