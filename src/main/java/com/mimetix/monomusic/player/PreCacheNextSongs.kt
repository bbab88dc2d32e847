package com.mimetix.monomusic.player

import com.mimetix.monomusic.utils.MusicDownloadManager
import com.mimetix.monomusic.utils.SettingsManager
import kotlinx.coroutines.delay

suspend fun PlaybackService.preCacheNextSongs(idsToCache: List<Long>) {
    for (id in idsToCache) {
        val song = repository.getSongById(id) ?: continue

        // ensure essential metadata
        val isMetadataComplete =
            song.duration != 0L &&
                    song.artist != "未知艺术家" &&
                    song.artist != "Unknown Artist" &&
                    song.sampleRate > 0 &&
                    song.bitrate > 0 &&
                    song.bitDepth > 0

        if (!isMetadataComplete) {
            // This runs when any field is zero or the artist is a placeholder name, before the
            // download check.
            parseMetadataViaNetwork(id)
        }

        // cache into disk for remote songs
        if (song.isRemote() &&
            song.path?.startsWith("http") == true &&
            SettingsManager.autoCacheEnabled.value
        ) {
            // The two-second delay follows only a started download, so skipped songs add no wait.
            MusicDownloadManager.downloadSong(this, song)

            // pause before caching the next song
            delay(2000)
        }
    }
}
