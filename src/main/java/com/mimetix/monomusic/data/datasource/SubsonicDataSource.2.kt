package com.mimetix.monomusic.data.datasource

import android.content.Context
import androidx.room.withTransaction
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.toEntity
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.data.db.SongDao
import com.mimetix.monomusic.data.subsonic.SubsonicService
import com.mimetix.monomusic.utils.SubsonicSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class SubsonicDataSource(
    private val context: Context,
    private val songDao: SongDao,
    private val db: AppDatabase
) {

    suspend fun syncLightweightData(onLoading: (Boolean) -> Unit) = withContext(Dispatchers.IO) {
        onLoading(true)
        try {
            // No-op
        } finally {
            // Runs even if the body throws or is cancelled, so the loading flag is always reset.
            onLoading(false)
        }
    }

    private suspend fun syncPlaylists(service: SubsonicService, source: SubsonicSource) {
        val playlistsRes = service.getPlaylists()
        // A failed or empty fetch returns before the transaction, leaving stored playlists
        // untouched.
        if (!playlistsRes.isSuccess) return
        val subsonicPlaylists = playlistsRes.getOrNull()?.playlist ?: emptyList()
        if (subsonicPlaylists.isEmpty()) return

        // Normalize the source URL into a sourceId with a trailing slash.
        val sourceId = source.url.let { raw ->
            if (raw.endsWith("/")) raw else "$raw/"
        }.let { normalized ->
            normalized.toHttpUrlOrNull()?.toString() ?: normalized
        }

        db.withTransaction {
            syncPlaylistsTransaction(subsonicPlaylists, sourceId, service, source)
        }
    }

    private suspend fun saveSubsonicSongs(songs: List<Song>, source: SubsonicSource) {
        if (songs.isEmpty()) return

        val sourceId = source.url.let { raw ->
            if (raw.endsWith("/")) raw else "$raw/"
        }.let { normalized ->
            normalized.toHttpUrlOrNull()?.toString() ?: normalized
        }
        // Duplicate ids in one batch keep only their first occurrence.
        val entities = songs
            .distinctBy { it.id }
            .map { song ->
                song.toEntity().copy(
                    isRemote = true,
                    sourceId = sourceId,
                    sourceType = "SUBSONIC"
                )
            }

        // Insert and updates run in one transaction, so a failure leaves no half-written batch.
        db.withTransaction {
            songDao.insertSongsIgnore(entities)

            // Every id is re-read after the insert so that stored rows keep the fields not listed
            // below. A favourite flag is ORed, so a sync never clears a favourite that is already
            // stored.
            val existingEntities = songDao.getSongsByIds(entities.map { it.id }).associateBy { it.id }
            val updatedEntities = entities.mapNotNull { newEntity ->
                val existing = existingEntities[newEntity.id] ?: return@mapNotNull null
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
                    sourceId = sourceId,
                    sourceType = "SUBSONIC"
                )
            }

            if (updatedEntities.isNotEmpty()) {
                // Each update call gets at most 100 rows; 250 rows make three calls.
                updatedEntities.chunked(100).forEach { chunk ->
                    songDao.updateSongs(chunk)
                }
            }
        }
    }

    suspend fun syncAllSongs(
        onProgress: (offset: Int, total: Int, success: Boolean) -> Unit,
        pageSize: Int = 500
    ) = withContext(Dispatchers.IO) {
        syncAllSongsBlock(onProgress, pageSize)
    }

    suspend fun syncByAlbums(
        onProgress: (albums: Int, songs: Int, success: Boolean) -> Unit,
        albumType: String = "newest",
        maxAlbums: Int = 500
    ) = withContext(Dispatchers.IO) {
        syncByAlbumsBlock(onProgress, albumType, maxAlbums)
    }

    suspend fun syncByArtists(onProgress: (status: Int, artists: Int, songs: Int, success: Boolean) -> Unit) = withContext(Dispatchers.IO) {
        syncByArtistsBlock(onProgress)
    }
}
