package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

/**
 * A Subsonic "Child": a song, or a directory when isDir is true. samplingRate, bitDepth and
 * channelCount are OpenSubsonic additions; sampleRate is read too for servers that send that name.
 */
@Serializable
data class SubsonicItem(
    val id: String,
    val parent: String? = null,
    val isDir: Boolean = false,
    val title: String = "",
    val album: String? = null,
    val artist: String? = null,
    val track: Int? = null,
    val year: Int? = null,
    val genre: String? = null,
    val coverArt: String? = null,
    val size: Long? = null,
    val contentType: String? = null,
    val suffix: String? = null,
    val duration: Int? = null,
    val bitRate: Int? = null,
    val sampleRate: Int? = null,
    val samplingRate: Int? = null,
    val bitDepth: Int? = null,
    val channelCount: Int? = null,
    val path: String? = null,
    val discNumber: Int? = null,
    val created: String? = null,
    val starred: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val type: String? = null
)
