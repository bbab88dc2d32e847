package com.mimetix.monomusic.ui

/**
 * Sort option first, query second, matching the ArtistsPagingFactory parameters.
 */
internal fun artistSortAndQuery(opt: com.mimetix.monomusic.data.SortOption, q: String) = opt to q
