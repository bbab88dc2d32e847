/*
 * Packs the string, SongFilter and SortOption into one ordered Triple.
 */
package com.mimetix.monomusic.ui

internal fun combineFilterState(a: String, b: com.mimetix.monomusic.data.SongFilter, c: com.mimetix.monomusic.data.SortOption) =
    Triple(a, b, c)
