package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

/** OpenSubsonic structured lyrics; for synced lyrics each line has a start time in ms. */
@Serializable
data class StructuredLyrics(
    val displayArtist: String? = null,
    val displayTitle: String? = null,
    val lang: String = "xxx",
    val offset: Long = 0,
    val synced: Boolean = false,
    val line: List<LyricLine> = emptyList()
)
