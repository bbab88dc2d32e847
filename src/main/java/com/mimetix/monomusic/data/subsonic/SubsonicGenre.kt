/*
 * Serializable record of one genre with its song and album counts.
 */
package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class SubsonicGenre(
    val value: String,
    val songCount: Int,
    val albumCount: Int
)
