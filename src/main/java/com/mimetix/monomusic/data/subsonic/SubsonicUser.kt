package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

/** getUser's user and roles. */
@Serializable
data class SubsonicUser(
    val username: String,
    val email: String? = null,
    val scrobblingEnabled: Boolean = false,
    val adminRole: Boolean = false,
    val settingsRole: Boolean = false,
    val downloadRole: Boolean = false,
    val uploadRole: Boolean = false,
    val playlistRole: Boolean = false,
    val coverArtRole: Boolean = false,
    val commentRole: Boolean = false,
    val podcastRole: Boolean = false,
    val streamRole: Boolean = false,
    val jukeboxRole: Boolean = false,
    val shareRole: Boolean = false
)
