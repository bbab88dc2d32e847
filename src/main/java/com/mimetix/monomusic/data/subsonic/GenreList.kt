/*
 * Wraps a list of genres for serialization; if the genre field is absent, it decodes as an empty
 * list.
 */
package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("genres")
data class GenreList(
    val genre: List<SubsonicGenre> = emptyList(),
)
