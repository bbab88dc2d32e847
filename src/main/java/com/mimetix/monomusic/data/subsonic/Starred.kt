package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

/** getStarred: starred folders and songs are both Child entries. */
@Serializable
data class Starred(
    val artist: List<SubsonicArtist> = emptyList(),
    val album: List<SubsonicItem> = emptyList(),
    val song: List<SubsonicItem> = emptyList()
)
