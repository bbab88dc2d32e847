package com.mimetix.monomusic.data.datasource

import com.mimetix.monomusic.data.subsonic.SubsonicManager
import com.mimetix.monomusic.data.toEntity
import com.mimetix.monomusic.utils.SettingsManager

internal suspend fun SubsonicDataSource.syncByArtists(
    onProgress: (artistCount: Int, albumCount: Int, songCount: Int, isDone: Boolean) -> Unit
) {
    val sources = SettingsManager.subsonicSources.value.filter { it.enabled }
    if (sources.isEmpty()) {
        // Still signal completion, so callers waiting for isDone finish.
        onProgress(0, 0, 0, true)
        return
    }

    var artistCount = 0
    var albumCount = 0
    var songCount = 0

    for (source in sources) {
        val service = SubsonicManager.getService(source)
        service.getArtists().onSuccess { resp ->
            val indexes = resp?.index ?: return@onSuccess
            val allArtists = indexes.flatMap { it.artist }
            for (artist in allArtists) {
                val artistResult = service.getArtist(artist.id)
                artistResult.onSuccess { detail ->
                    val albums = detail?.album ?: emptyList()
                    for (album in albums) {
                        val albumResult = service.getAlbum(album.id)
                        albumResult.onSuccess { albumDetail ->
                            val sub = albumDetail?.song ?: return@onSuccess
                            val songs = SubsonicManager.toSongs(sub, source).map {
                                it.toEntity().copy(isRemote = true, url = source.url, source = "SUBSONIC")
                            }
                            songDao.insertSongsIgnore(songs)
                            // Adds every song the server returned, so the total can exceed the
                            // rows actually stored when inserts are ignored.
                            songCount += sub.size
                        }
                        // Counted even when the album fetch fails or has no songs.
                        albumCount++
                    }
                }
                // Counts every artist attempted, whether or not its detail loaded. Progress is
                // reported once per artist.
                artistCount++
                onProgress(artistCount, albumCount, songCount, false)
            }
        }
    }
    // Fires once after all sources, even if some failed.
    onProgress(artistCount, albumCount, songCount, true)
}
