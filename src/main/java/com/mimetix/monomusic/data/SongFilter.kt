/*
 * Enumerates eight filter choices as plain constants with no fields or methods.
 */
package com.mimetix.monomusic.data

enum class SongFilter {
    ALL, LOCAL, FAVORITE, HIGH_QUALITY, CLOUD, FOLDER, ARTIST, ALBUM
}
