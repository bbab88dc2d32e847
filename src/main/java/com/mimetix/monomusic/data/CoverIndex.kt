/*
 * Bundles two read-only maps from String keys to Uri values.
 */
package com.mimetix.monomusic.data

import android.net.Uri

data class CoverIndex(
    val folderCovers: Map<String, Uri>,
    val semanticCovers: Map<String, Uri>
)
