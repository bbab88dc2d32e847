package com.mimetix.monomusic.data.datasource

import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.subsonic.Starred
import com.mimetix.monomusic.data.subsonic.Starred2
import com.mimetix.monomusic.data.subsonic.SubsonicManager
import com.mimetix.monomusic.utils.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.syncLightweightData(
    onLoading: (Boolean) -> Unit,
    source: SubsonicDataSource
) {
    val enabledSources = SettingsManager.subsonicSources.value.filter { it.enabled }
    // With no enabled sources, onLoading is never called.
    if (enabledSources.isEmpty()) return
    
    onLoading(true)
    try {
        // One task per enabled source. An exception from any of them ends the wait and is only
        // logged here.
        enabledSources.map { config ->
            async {
                val service = SubsonicManager.getService(config)
                val songs = mutableListOf<Song>()
                
                // Auto check OpenSubsonic
                val pingRes = service.ping()
                // If the ping fails, the stored flag is left as is and the sync still continues.
                if (pingRes.isSuccess) {
                    val res = pingRes.getOrNull()
                    val isOpenSub = res?.openSubsonic == true
                    // The starred call below still reads the captured config, so a changed
                    // OpenSubsonic flag only takes effect on the next sync.
                    if (config.isOpenSubsonic != isOpenSub) {
                        SettingsManager.updateSubsonicSource(config.copy(isOpenSubsonic = isOpenSub))
                    }
                }
                
                // Starred
                val starredResult = if (config.isOpenSubsonic) service.getStarred2() else service.getStarred()
                if (starredResult.isSuccess) {
                    val payload = starredResult.getOrNull()
                    val items = when (payload) {
                        is Starred2 -> payload.song
                        is Starred -> payload.song
                        else -> null
                    } ?: emptyList()
                    if (items.isNotEmpty()) {
                        songs.addAll(SubsonicManager.toSongs(items, config).map { it.copy(starred = true) })
                    }
                }
                
                // Newest albums
                val albumsResult = service.getAlbumList2("newest", 20)
                if (albumsResult.isSuccess) {
                    val albums = albumsResult.getOrNull()?.album.orEmpty()
                    // Albums are fetched one by one, up to 20 requests. A failed album is skipped.
                    albums.forEach { album ->
                        val albumDetail = service.getAlbum(album.id)
                        if (albumDetail.isSuccess) {
                            albumDetail.getOrNull()?.song?.let { albumSongs ->
                                songs.addAll(SubsonicManager.toSongs(albumSongs, config))
                            }
                        }
                    }
                }

                // Save
                if (songs.isNotEmpty()) source.saveSubsonicSongs(songs, config)
                // Playlists sync even when no songs were collected.
                source.syncPlaylists(service, config)
            }
        }.awaitAll()
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // Runs on failure too, so the loading state is always cleared.
        onLoading(false)
    }
}
