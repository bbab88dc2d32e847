package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

/**
 * A playlist; getPlaylist also fills entry. songCount and duration are Longs to match the stored
 * PlaylistEntity columns.
 */
@Serializable
data class Playlist(
    val id: String,
    val name: String = "",
    val comment: String? = null,
    val owner: String? = null,
    val public: Boolean? = null,
    val songCount: Long = 0,
    val duration: Long = 0,
    val created: String? = null,
    val changed: String? = null,
    val coverArt: String? = null,
    val entry: List<SubsonicItem> = emptyList()
)
