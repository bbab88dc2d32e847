package com.mimetix.monomusic.data.db

/**
 * Per-artist summary row; representativeCover and pinyin may be null.
 */
data class ArtistAggregate(
    val artist: String,
    val songCount: Int,
    val representativeCover: String?,
    val albumCount: Int,
    val pinyin: String?
)
