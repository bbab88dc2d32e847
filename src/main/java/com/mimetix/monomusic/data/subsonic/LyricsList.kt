/*
 * Wraps structured lyrics for serialization; if the structuredLyrics field is absent, it decodes
 * as an empty list.
 */
package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class LyricsList(
    val structuredLyrics: List<StructuredLyrics> = emptyList(),
)
