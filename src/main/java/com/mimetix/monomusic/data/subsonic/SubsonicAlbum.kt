package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

/** An AlbumID3 entry of an album list, without its songs. */
@Serializable
data class SubsonicAlbum(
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
    val genre: String? = null
)
