/*
 * Enumerates three sort choices as plain constants with no fields or methods.
 */
package com.mimetix.monomusic.data

enum class SortOption {
    DATE_ADDED, TITLE, ARTIST
}
