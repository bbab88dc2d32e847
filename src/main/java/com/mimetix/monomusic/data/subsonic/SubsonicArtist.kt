package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

/** An ArtistID3 entry of an artist index or a starred list. */
@Serializable
data class SubsonicArtist(
    val id: String,
    val name: String = "",
    val coverArt: String? = null,
    val artistImageUrl: String? = null,
    val albumCount: Int? = 0,
    val starred: String? = null
)
