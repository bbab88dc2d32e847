/*
 * Serializable artist record with its albums; fields missing from the input take their defaults,
 * so albums become an empty list.
 */
package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class ArtistWithAlbums(
    val id: String,
    val name: String,
    val artistImageUrl: String? = null,
    val albumCount: Int? = 0,
    val starred: String? = null,
    val album: List<SubsonicAlbum> = emptyList()
)
