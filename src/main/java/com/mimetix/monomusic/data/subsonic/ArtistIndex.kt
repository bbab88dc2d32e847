/*
 * Groups artists under a required name, with an artist list that is empty when absent.
 */
package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class ArtistIndex(
    val name: String,
    val artist: List<SubsonicArtist> = emptyList()
)
