/*
 * Serializable directory with its child items; missing children decode as an empty list.
 */
package com.mimetix.monomusic.data.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class Directory(
    val id: String,
    val name: String,
    val child: List<SubsonicItem> = emptyList()
)
