/*
 * Pulls song and playlist metadata from every enabled Subsonic server in
 * SettingsManager.subsonicSources and stores it in the Room database through SongDao. Song rows
 * are tagged with isRemote, originProvider "SUBSONIC" and a source id built from the server URL,
 * and imported playlists carry the same source id. syncLightweightData fetches starred songs,
 * recent albums and playlists for all servers in parallel. syncAllSongs, syncByAlbums and
 * syncByArtists walk a whole library one server after another and report counts through callbacks.
 * saveSubsonicSongs keeps existing rows in step with the server, while the bulk paths only add
 * rows that are missing.
 */
package com.mimetix.monomusic.data.datasource

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.toEntity
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.data.db.PlaylistEntity
import com.mimetix.monomusic.data.db.PlaylistSongCrossRef
import com.mimetix.monomusic.data.db.SongDao
import com.mimetix.monomusic.data.subsonic.Playlist
import com.mimetix.monomusic.data.subsonic.Starred
import com.mimetix.monomusic.data.subsonic.Starred2
import com.mimetix.monomusic.data.subsonic.SubsonicManager
import com.mimetix.monomusic.data.subsonic.SubsonicService
import com.mimetix.monomusic.utils.SettingsManager
import com.mimetix.monomusic.utils.SubsonicSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * songDao is used for single reads and writes, and db opens the Room transactions that group them.
 */
class SubsonicDataSource(
    private val context: Context,
    private val songDao: SongDao,
    private val db: AppDatabase
) {

    /**
     * Runs on the IO dispatcher and gives each enabled source its own async child, so slow servers
     * do not hold up the others. onLoading(false) sits in finally, so the flag is cleared even
     * when a source throws.
     */
    suspend fun syncLightweightData(onLoading: (Boolean) -> Unit) = withContext(Dispatchers.IO) {
        val enabledSources = SettingsManager.subsonicSources.value.filter { it.enabled }
        // With no enabled source, onLoading is never called at all.
        if (enabledSources.isEmpty()) return@withContext

        onLoading(true)
        try {
            enabledSources.map { config ->
                async {
                    val service = SubsonicManager.getService(config)
                    val songs = mutableListOf<Song>()

                    // Auto check OpenSubsonic
                    val pingRes = service.ping()
                    if (pingRes.isSuccess) {
                        val res = pingRes.getOrNull()
                        val isOpenSub = res?.openSubsonic == true
                        // The flag is written back only when it differs from the stored value. The
                        // branch below still reads config, which is the snapshot taken when this
                        // sync started, not the updated copy.
                        if (config.isOpenSubsonic != isOpenSub) {
                            SettingsManager.updateSubsonicSource(config.copy(isOpenSubsonic = isOpenSub))
                        }
                    }

                    // Starred
                    val starredResult = if (config.isOpenSubsonic) service.getStarred2() else service.getStarred()
                    if (starredResult.isSuccess) {
                        val payload = starredResult.getOrNull()
                        // Starred2 and Starred are handled the same way, and a null payload or
                        // null song list becomes an empty list.
                        val items = when (payload) {
                            is Starred2 -> payload.song
                            is Starred -> payload.song
                            else -> null
                        } ?: emptyList()
                        if (items.isNotEmpty()) {
                            // Starred songs are forced to isFavorite = true before they are saved.
                            songs.addAll(SubsonicManager.toSongs(items, config).map { it.copy(isFavorite = true) })
                        }
                    }

                    // Newest albums
                    val albumsResult = service.getAlbumList2("newest", 20)
                    if (albumsResult.isSuccess) {
                        val albums = albumsResult.getOrNull()?.album.orEmpty()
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
                    if (songs.isNotEmpty()) saveSubsonicSongs(songs, config)
                    // Playlists are synced even when no songs were collected above.
                    syncPlaylists(service, config)
                }
            }.awaitAll()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            onLoading(false)
        }
    }

    /**
     * Does nothing if the playlist request fails or returns no playlists.
     */
    private suspend fun syncPlaylists(service: SubsonicService, source: SubsonicSource) {
        val playlistsRes = service.getPlaylists()
        if (!playlistsRes.isSuccess) return
        val subsonicPlaylists = playlistsRes.getOrNull()?.playlist ?: emptyList()
        if (subsonicPlaylists.isEmpty()) return

        // Normalize the source URL into a sourceId with a trailing slash.
        val sourceId = source.url.let { raw ->
            if (raw.endsWith("/")) raw else "$raw/"
        }.let { normalized ->
            normalized.toHttpUrlOrNull()?.toString() ?: normalized
        }

        // All playlist writes for this server run in one transaction, and the getPlaylist network
        // calls happen inside it.
        db.withTransaction {
            syncPlaylistsTransaction(subsonicPlaylists, sourceId, service, source)
        }
    }

    /**
     * finalSourceId must be built the same way as the source id on song rows, because
     * getPlaylistByRemoteId matches on the remote id together with this value.
     */
    private suspend fun syncPlaylistsTransaction(
        remotePlaylists: List<Playlist>,
        finalSourceId: String,
        service: SubsonicService,
        source: SubsonicSource,
    ) {
        // Example: a playlist whose remote id is already stored for this server has its metadata
        // overwritten and keeps its local id. An unknown remote id gets a new row.
        remotePlaylists.forEach { remotePl ->
            val existing = songDao.getPlaylistByRemoteId(remotePl.id, finalSourceId)
            val playlistId = if (existing != null) {
                songDao.updatePlaylists(
                    listOf(
                        existing.copy(
                            name = remotePl.name,
                            owner = remotePl.owner,
                            isPublic = remotePl.public == true,
                            songCount = remotePl.songCount,
                            duration = remotePl.duration,
                            coverArt = remotePl.coverArt,
                            description = remotePl.comment
                        )
                    )
                )
                existing.id
            } else {
                // The value returned by createPlaylist becomes the local id used for the cross
                // references below.
                val newId = songDao.createPlaylist(
                    PlaylistEntity(
                        name = remotePl.name,
                        remoteId = remotePl.id,
                        originProvider = "SUBSONIC",
                        originSourceId = finalSourceId,
                        owner = remotePl.owner,
                        isPublic = remotePl.public == true,
                        songCount = remotePl.songCount,
                        duration = remotePl.duration,
                        coverArt = remotePl.coverArt,
                        description = remotePl.comment
                    )
                )
                newId
            }
            // Replace the local track list with the remote one when the server returns entries
            service.getPlaylist(remotePl.id).onSuccess { playlistDetail ->
                val songs = playlistDetail?.entry.orEmpty()
                if (songs.isNotEmpty()) {
                    val localSongs = SubsonicManager.toSongs(songs, source)
                    // Songs are saved before the cross references, so every reference points at a
                    // stored row. The delete then insert replaces the whole track list rather than
                    // merging into it.
                    saveSubsonicSongs(localSongs, source)
                    songDao.deletePlaylistSongs(playlistId)
                    songDao.addSongsToPlaylist(localSongs.map { PlaylistSongCrossRef(playlistId, it.id) })
                }
            }
        }
    }

    /**
     * Upserts songs in two steps: insertSongsIgnore adds missing rows, then every row is read back
     * and rewritten with the fields from the server.
     */
    private suspend fun saveSubsonicSongs(songs: List<Song>, source: SubsonicSource) {
        if (songs.isEmpty()) return

        val sourceId = source.url.let { raw ->
            if (raw.endsWith("/")) raw else "$raw/"
        }.let { normalized ->
            normalized.toHttpUrlOrNull()?.toString() ?: normalized
        }
        // distinctBy keeps the first song for each id, so earlier entries in the list win.
        val entities = songs
            .distinctBy { it.id }
            .map { song ->
                song.toEntity().copy(
                    isRemote = true,
                    originSourceId = sourceId,
                    originProvider = "SUBSONIC"
                )
            }

        db.withTransaction {
            // Existing rows are left alone here. Only ids that are not stored yet get a new row.
            songDao.insertSongsIgnore(entities)

            // The read happens after the insert, so it finds both the old rows and the ones just
            // added. Any id it does not find is dropped by mapNotNull.
            val existingEntities = songDao.getSongsByIds(entities.map { it.id }).associateBy { it.id }
            val updatedEntities = entities.mapNotNull { newEntity ->
                val existing = existingEntities[newEntity.id] ?: return@mapNotNull null
                // Only the columns named in this copy are taken from the server. All other columns
                // keep their stored values.
                existing.copy(
                    duration = newEntity.duration,
                    path = newEntity.path,
                    albumArtUri = newEntity.albumArtUri,
                    isFavorite = existing.isFavorite || newEntity.isFavorite,
                    quality = newEntity.quality,
                    size = newEntity.size,
                    bitrate = newEntity.bitrate,
                    sampleRate = newEntity.sampleRate,
                    bitDepth = newEntity.bitDepth,
                    format = newEntity.format,
                    isRemote = true,
                    qualityTag = newEntity.qualityTag,
                    qualityDetail = newEntity.qualityDetail,
                    originSourceId = sourceId,
                    originProvider = "SUBSONIC"
                )
            }

            if (updatedEntities.isNotEmpty()) {
                // Updates go out in groups of 100, so 250 rows become three calls of 100, 100 and
                // 50.
                updatedEntities.chunked(100).forEach { chunk ->
                    songDao.updateSongs(chunk)
                }
            }
        }
    }

    /**
     * Full sync: download all songs from all Subsonic servers and insert into DB with originProvider = SUBSONIC.
     * Paginates through each server's full music library.
     */
    suspend fun syncAllSongs(
        onProgress: (songsLoaded: Int, songsInBatch: Int, isComplete: Boolean) -> Unit,
        pageSize: Int = 500
    ) = withContext(Dispatchers.IO) {
        // With no enabled source, a single completion callback of (0, 0, true) is sent.
        val sources = SettingsManager.subsonicSources.value
            .filter { it.enabled }
        if (sources.isEmpty()) {
            onProgress(0, 0, true)
            return@withContext
        }

        var totalLoaded = 0

        for (source in sources) {
            val service = SubsonicManager.getService(source)
            var offset = 0

            // Example with pageSize 500 and a server holding 1,234 songs: the pages have 500, 500
            // and 234 songs. The third page is short, so the loop ends at offset 1,234. With
            // exactly 1,000 songs, the third page is empty and the loop stops without another
            // progress call.
            while (true) {
                val result = service.searchSongs(offset, pageSize)
                if (result.isSuccess) {
                    val batch = result.getOrThrow()
                    if (batch.isEmpty()) break

                    val songs = SubsonicManager.toSongs(batch, source)

                    // Normalize baseUrl
                    val normalizedBaseUrl = if (source.url.endsWith("/")) source.url else "${source.url}/"
                    // Built the same way as sourceId in saveSubsonicSongs, so rows from both paths
                    // share one origin id.
                    val validBaseUrl = normalizedBaseUrl.toHttpUrlOrNull()?.toString() ?: normalizedBaseUrl

                    val entities = songs.map { song ->
                        song.toEntity().copy(
                            isRemote = true,
                            originSourceId = validBaseUrl,
                            originProvider = "SUBSONIC"
                        )
                    }
                    // Insert-ignore only. Songs already stored are not refreshed, and their
                    // favorite flag is not merged.
                    songDao.insertSongsIgnore(entities)

                    // The running total counts every song the server returned, including songs
                    // that were skipped because they already existed.
                    totalLoaded += batch.size
                    offset += batch.size
                    onProgress(totalLoaded, batch.size, false)
                    if (batch.size < pageSize) break // Reached end of this server
                } else {
                    result.exceptionOrNull()?.printStackTrace()
                    break
                }
            }
        }
        onProgress(totalLoaded, 0, true)
    }

    /**
     * Fetches one album list of up to maxAlbums per server. Each album is then loaded on its own
     * and stored through saveSubsonicSongs, so existing rows are updated as well as inserted.
     */
    suspend fun syncByAlbums(
        onProgress: (albums: Int, songs: Int, finished: Boolean) -> Unit,
        albumType: String = "newest",
        maxAlbums: Int = 500
    ) = withContext(Dispatchers.IO) {
        val sources = SettingsManager.subsonicSources.value.filter { it.enabled }
        Log.d("SubsonicSync", "syncByAlbums: 启用的源数量=${sources.size}")
        if (sources.isEmpty()) {
            onProgress(0, 0, true)
            return@withContext
        }

        var albumCount = 0
        var songCount = 0

        for (source in sources) {
            val service = SubsonicManager.getService(source)
            Log.d("SubsonicSync", "开始同步源: ${source.url}")

            // 1. 获取专辑列表
            val albumListResult = service.getAlbumList2(albumType, maxAlbums)
            if (albumListResult.isSuccess) {
                val albumList = albumListResult.getOrNull()
                Log.d("SubsonicSync", "专辑接口返回值${albumList}")
                val albums = albumList?.album ?: emptyList()
                Log.d("SubsonicSync", "获取到 ${albums.size} 个专辑")

                for (album in albums) {
                    // 2. 获取每个专辑的完整信息（含歌曲列表）
                    val albumDetailResult = service.getAlbum(album.id)
                    if (albumDetailResult.isSuccess) {
                        val albumDetail = albumDetailResult.getOrNull()
                        val songs = albumDetail?.song
                        // An album with no detail or no songs is still counted in albumCount but
                        // adds nothing to songCount.
                        if (albumDetail != null && songs != null) {
                            // The album name from the detail response is passed to toSongs along
                            // with the songs.
                            val songDTOs = SubsonicManager.toSongs(songs, source, albumDetail.name)
                            saveSubsonicSongs(songDTOs, source)
                            songCount += songs.size
                        }
                    } else {
                        // A failed album is logged and skipped, and the loop goes on with the next
                        // album.
                        Log.e("SubsonicSync", "获取专辑 ${album.id} 失败: ${albumDetailResult.exceptionOrNull()?.message}")
                    }
                    // 汇报进度
                    albumCount++
                    onProgress(albumCount, songCount, false)
                }
            } else {
                Log.e("SubsonicSync", "getAlbumList2 失败: ${albumListResult.exceptionOrNull()?.message}")
            }
        }
        Log.d("SubsonicSync", "同步完成: $albumCount 专辑, $songCount 歌曲")
        onProgress(albumCount, songCount, true)
    }

    suspend fun syncByArtists(
        onProgress: (artistCount: Int, albumCount: Int, songCount: Int, isDone: Boolean) -> Unit
    ) = withContext(Dispatchers.IO) {
        val sources = SettingsManager.subsonicSources.value.filter { it.enabled }
        if (sources.isEmpty()) {
            onProgress(0, 0, 0, true)
            return@withContext
        }

        var artistCount = 0
        var albumCount = 0
        var songCount = 0

        for (source in sources) {
            val service = SubsonicManager.getService(source)
            // A failed getArtists call or a missing index means this server adds nothing to any
            // count.
            service.getArtists().onSuccess { resp ->
                val indexes = resp?.index ?: return@onSuccess
                // Artists from all index groups are merged into one list and walked in order.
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
                                    // Same origin id normalization as in saveSubsonicSongs,
                                    // written inline. Rows are added with insert-ignore, so
                                    // existing songs are not updated.
                                    it.toEntity().copy(isRemote = true, originSourceId = source.url.let { raw -> if (raw.endsWith("/")) raw else "$raw/" }.let { n -> n.toHttpUrlOrNull()?.toString() ?: n }, originProvider = "SUBSONIC")
                                }
                                songDao.insertSongsIgnore(songs)
                                songCount += sub.size
                            }
                            // Every album is counted, whether or not its getAlbum call succeeded.
                            albumCount++
                        }
                    }
                    // Only artists whose own request was attempted are counted, and progress is
                    // reported once per artist.
                    artistCount++
                    onProgress(artistCount, albumCount, songCount, false)
                }
            }
        }
        onProgress(artistCount, albumCount, songCount, true)
    }

    /** Called by MusicRepository.loadRemoteMusic. */
    suspend fun syncSubsonicSources() {
        // The lightweight sync finishes completely, with loading changes ignored, before the full
        // paged import starts with 500 songs per page. Only the final callback, where finished is
        // true, gets logged.
        syncLightweightData(
            {}
        )
        syncAllSongs(
            { count, _, finished ->
                if (finished) {
                    Log.d("SubsonicSync", "全量索引完成: $count 歌曲")
                }
            },
            500
        )
    }
}
