/*
 * Brings the Room song table in line with a fresh device scan from MusicLoader. It compares the
 * scan with the cached rows, keyed by file path, and sorts songs into inserts, updates and
 * deletes. All three are then written in one database transaction. Remote rows are never touched.
 * A safety check skips deleting songs that seem to have vanished when the scan looks incomplete.
 */
package com.mimetix.monomusic.data.datasource

import android.content.Context
import androidx.room.withTransaction
import com.mimetix.monomusic.data.MusicLoader
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.data.db.SongDao
import com.mimetix.monomusic.data.db.SongEntity
import com.mimetix.monomusic.data.toEntity
import com.mimetix.monomusic.utils.SettingsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalDataSource(
    private val context: Context,
    private val songDao: SongDao,
    private val db: AppDatabase
) {
    /**
     * Runs on the IO dispatcher, so onLoading is called from that thread. Any exception is printed
     * and dropped, and the finally block always reports false.
     */
    suspend fun loadLocalMusic(onLoading: (Boolean) -> Unit) = withContext(Dispatchers.IO) {
        onLoading(true)
        try {
            val cachedEntities = songDao.getAllSongsOnce()
            // If two cached rows share a path, the later row wins in this map.
            val existingSongsMap = cachedEntities.associateBy { it.path }
            val foundSongs = MusicLoader.loadLocalMusic(context, cachedEntities)

            val songsToInsert = mutableListOf<SongEntity>()
            val songsToUpdate = mutableListOf<SongEntity>()
            // Only paths of songs already in the cache are added here. New songs are not, so
            // foundPaths.size counts matched cached songs only.
            val foundPaths = mutableSetOf<String>()

            // 要跳过的文件夹关键词
            val skipFolderNames = MusicLoader.skipFolderNames
            val rawExcludedSet = SettingsManager.excludedFolders.value
            val normalizedExcluded = MusicLoader.normalizedExcludedFolders()

            // 打印解码后的排除路径
            android.util.Log.d("ExcludeDebug", "Raw excluded: $rawExcludedSet")
            android.util.Log.d("ExcludeDebug", "Normalized excluded: $normalizedExcluded")
            if (cachedEntities.isNotEmpty()) {
                val firstSong = cachedEntities.firstOrNull { !it.isRemote }
                android.util.Log.d("ExcludeDebug", "Sample song path: ${firstSong?.path}")
            }

            // A local row is excluded when a skip keyword appears anywhere in its path, or when
            // its path starts with a user-excluded folder. Both checks ignore case. Remote rows
            // never match.
            val excludedSongs = cachedEntities.filter { entity ->
                if (entity.isRemote) false
                else {
                    // 条件 A: 属于黑名单文件夹 (通过关键词判断)
                    val isSystemExcluded = skipFolderNames.any { entity.path.contains(it, ignoreCase = true) }

                    // 条件 B: 手动指定排除文件夹 (使用解码后的列表进行比对)
                    val isUserExcluded = normalizedExcluded.any { excludedPrefix ->
                        entity.path.startsWith(excludedPrefix, ignoreCase = true)
                    }

                    isSystemExcluded || isUserExcluded
                }
            }

            val manualBlacklistIds = excludedSongs.map { it.id }.toSet()

            for (song in foundSongs) {
                val existing = existingSongsMap[song.path]
                if (existing == null) {
                    songsToInsert.add(song.toEntity())
                } else {
                    foundPaths.add(existing.path)
                    // A different size or modification time counts as a changed file.
                    val metaChanged = existing.size != song.size || existing.dateModified != song.dateModified
                    val qualityChanged = existing.quality != song.quality.name ||
                            existing.sampleRate != song.sampleRate ||
                            existing.bitDepth != song.bitDepth ||
                            existing.bitrate != song.bitrate ||
                            !existing.format.equals(song.format, ignoreCase = true)
                    // The scanned art URI is only compared when the user has not set a custom
                    // cover.
                    val coverSourceChanged = if (existing.customCoverUri.isNullOrBlank()) {
                        existing.albumArtUri != song.albumArtUri?.toString()
                    } else { false }

                    if (metaChanged || qualityChanged || coverSourceChanged) {
                        // The fresh scan data is written over the row, but the id, favourite and
                        // blacklist flags, play history and all user overrides are kept.
                        val updatedEntity = song.toEntity().copy(
                            id = existing.id,
                            isFavorite = existing.isFavorite,
                            isBlacklisted = existing.isBlacklisted,
                            lyricOffset = existing.lyricOffset,
                            lastPlayedTime = existing.lastPlayedTime,
                            customTitle = existing.customTitle,
                            customArtist = existing.customArtist,
                            customAlbum = existing.customAlbum,
                            customCoverUri = existing.customCoverUri,
                            customLyrics = existing.customLyrics
                        )
                        songsToUpdate.add(updatedEntity)
                    }
                }
            }

            // 安全熔断机制
            val expectedCount = cachedEntities.count { !it.isRemote && it.id !in manualBlacklistIds }
            val foundCount = foundPaths.size

            // 只有当本地歌曲库很大(>50) 且 实际扫描到的歌曲数量少了一半(<50%) 时，才认为是扫描失败
            val isSuspicious = expectedCount > 50 && foundCount < (expectedCount / 2)

            if (isSuspicious) {
                android.util.Log.w("LocalDataSource", "Safety Triggered: Expected $expectedCount but found $foundCount. Skipping passive deletion.")
            }

            // 构建删除列表
            val validDeleteIdsList = mutableListOf<Long>()

            // 规则A: 手动排除的文件必须删除 (即使扫描不稳定)
            validDeleteIdsList.addAll(manualBlacklistIds)

            // 规则B: 消失的文件 (且非手动排除) -> 仅当“未被熔断”时才删除
            if (!isSuspicious) {
                // Orphans are local rows whose path no longer turned up in the scan.
                val orphanIds = cachedEntities
                    .filter { !it.isRemote && !foundPaths.contains(it.path) && it.id !in manualBlacklistIds }
                    .map { it.id }
                validDeleteIdsList.addAll(orphanIds)
            }

            val toInsert = songsToInsert
            val toUpdate = songsToUpdate
            val toDeleteIds = validDeleteIdsList

            // When there is nothing to change, it returns early, and the finally block still calls
            // onLoading(false).
            if (toInsert.isEmpty() && toUpdate.isEmpty() && toDeleteIds.isEmpty()) return@withContext

            // The transaction makes all deletes, inserts and updates commit together. If one
            // fails, none of them are applied.
            db.withTransaction {
                if (toDeleteIds.isNotEmpty()) songDao.deleteSongsByIds(toDeleteIds)
                if (toInsert.isNotEmpty()) songDao.insertSongsIgnore(toInsert)
                if (toUpdate.isNotEmpty()) songDao.updateSongs(toUpdate)
            }

        } catch (e: Exception) { e.printStackTrace() } finally { onLoading(false) }
    }

}
