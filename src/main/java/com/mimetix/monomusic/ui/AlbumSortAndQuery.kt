package com.mimetix.monomusic.ui

/**
 * Sort option first, query second, matching the AlbumsPagingFactory parameters.
 */
internal fun albumSortAndQuery(opt: com.mimetix.monomusic.data.SortOption, q: String) = opt to q
