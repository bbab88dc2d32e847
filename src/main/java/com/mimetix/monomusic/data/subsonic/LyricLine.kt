package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

/** One lyric cue with an optional start time. */
@Serializable
data class LyricLine(
    val start: Long? = null,
    val value: String = "",
)
