package com.mimetix.monomusic.ui.player

import android.content.Context

import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.utils.ShareUtils

internal class ShareLyricImageAction(
    private val context: Context,
    private val song: Song,
    private val joinedLyrics: String,
) {
    /**
     * Suspends until ShareUtils.shareLyricImage completes, so callers must invoke it from a
     * coroutine.
     */
    suspend operator fun invoke() {
        ShareUtils.shareLyricImage(context, song, joinedLyrics)
    }
}
