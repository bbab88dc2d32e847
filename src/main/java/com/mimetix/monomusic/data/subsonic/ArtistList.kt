/*
 * Holds a serializable list of artist indexes, empty when absent, and nullable ignoredArticles
 * text.
 */
package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class ArtistList(
    val index: List<ArtistIndex> = emptyList(),
    val ignoredArticles: String? = ""
)
