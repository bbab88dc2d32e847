/*
 * Immutable value holding a folder's name, path and song count.
 */
package com.mimetix.monomusic.data

data class Folder(
    val name: String,
    val path: String,
    val songCount: Int
)
