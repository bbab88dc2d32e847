/*
 * Holds one album's summary: name, artist, song count, cover, color and pinyin.
 */
package com.mimetix.monomusic.data.db

data class AlbumAggregate(
    val album: String,
    val artist: String,
    val songCount: Int,
    val representativeCover: String?,
    val representativeColor: Int,
    val pinyin: String?
)
