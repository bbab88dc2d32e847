/*
 * Holds one decoded server reply: only status and version are required, while each other field is
 * nullable and defaults to null, so a reply carrying just an error or a single payload such as
 * artists still decodes.
 */
package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

/**
 * albumList and albumList2 share the AlbumList type. Whether unknown JSON keys are tolerated
 * depends on the Json instance doing the decoding.
 */
@Serializable
data class SubsonicResponse(
    val status: String,
    val version: String,
    val type: String? = null,
    val serverVersion: String? = null,
    val openSubsonic: Boolean? = null,
    val error: SubsonicError? = null,
    val artists: ArtistList? = null,
    val albumList: AlbumList? = null,
    val albumList2: AlbumList? = null,
    val directory: Directory? = null,
    val searchResult3: SearchResult3? = null,
    val lyrics: SubsonicLyrics? = null,
    val genres: GenreList? = null,
    val playlists: PlaylistList? = null,
    val playlist: Playlist? = null,
    val album: Album? = null,
    val starred2: Starred2? = null,
    val starred: Starred? = null,
    val user: SubsonicUser? = null,
    val lyricsList: LyricsList? = null,
    val artist: ArtistWithAlbums? = null
)
