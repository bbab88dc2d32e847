package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

/** getStarred2: ID3-organized starred artists, albums and songs. */
@Serializable
data class Starred2(
    val artist: List<SubsonicArtist> = emptyList(),
    val album: List<SubsonicAlbum> = emptyList(),
    val song: List<SubsonicItem> = emptyList()
)
