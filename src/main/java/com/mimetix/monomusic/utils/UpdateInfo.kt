/*
 * Immutable value holding an update's version code and name, content, download URL and
 * force-update flag.
 */
package com.mimetix.monomusic.utils

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val updateContent: String,
    val downloadUrl: String,
    val forceUpdate: Boolean
)
