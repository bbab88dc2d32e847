/*
 * Holds decoded playlists; a missing field decodes to an empty list.
 */
package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistList(val playlist: List<Playlist> = emptyList())
