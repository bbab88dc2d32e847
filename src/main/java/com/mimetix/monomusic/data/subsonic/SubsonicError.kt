package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

/** The error of a response whose status is "failed". */
@Serializable
data class SubsonicError(
    val code: Int = 0,
    val message: String? = null
)
