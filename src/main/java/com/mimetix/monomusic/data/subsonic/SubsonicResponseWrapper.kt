package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Top-level wrapper for Subsonic API responses.
 * All Subsonic API responses are wrapped in a "subsonic-response" object.
 */
@Serializable
data class SubsonicResponseWrapper(
    @SerialName("subsonic-response")
    val subsonicResponse: SubsonicResponse
)
