package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

/** getAlbum's AlbumID3 with its songs; a missing song key decodes as an empty list. */
@Serializable
data class Album(
    val id: String,
    val name: String = "",
    val artist: String? = null,
    val artistId: String? = null,
    val coverArt: String? = null,
    val songCount: Int = 0,
    val duration: Int = 0,
    val created: String? = null,
    val starred: String? = null,
    val year: Int? = null,
    val genre: String? = null,
    val song: List<SubsonicItem> = emptyList()
)
