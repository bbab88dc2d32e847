/*
 * Groups search hits by artist, album and song; absent lists decode empty, yet each may be null.
 */
package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult3(
    val artist: List<SubsonicArtist>? = emptyList(),
    val album: List<SubsonicAlbum>? = emptyList(),
    val song: List<SubsonicItem>? = emptyList()
)
