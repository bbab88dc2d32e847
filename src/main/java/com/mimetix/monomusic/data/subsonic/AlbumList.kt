/*
 * Holds a serializable list of albums, which is empty when the field is absent.
 */
package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class AlbumList(
    val album: List<SubsonicAlbum> = emptyList()
)
