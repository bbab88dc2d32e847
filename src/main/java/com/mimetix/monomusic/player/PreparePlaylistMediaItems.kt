package com.mimetix.monomusic.player

import androidx.media3.common.MediaItem
import com.mimetix.monomusic.data.Song

internal suspend fun MusicController.mediaItemsForPlaylist(songs: List<Song>): List<MediaItem> {
    // Unlike the queue jobs, this runs on the caller's dispatcher.
    return buildMediaItems(songs)
}
