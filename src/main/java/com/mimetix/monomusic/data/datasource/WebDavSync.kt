package com.mimetix.monomusic.data.datasource

import android.util.Log
import androidx.room.withTransaction
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.WebDavLoader
import com.mimetix.monomusic.data.db.SongEntity
import com.mimetix.monomusic.data.toEntity
import com.mimetix.monomusic.utils.FormatUtils
import com.mimetix.monomusic.utils.SettingsManager
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Scans all enabled WebDAV sources and diffs results against the local DB.
 *
 * Retries up to 4 times with exponential back-off.  If nothing could be
 * scanned, at least one source failed and cached rows exist, reports that
 * the cache will be shown and returns without writing anything.
 *
 * Cleanup passes:
 *  · negative-ID rows, removed in their own transaction before scanning
 *  · stale rows whose source URL was scanned but whose entries are gone,
 *    removed in the same transaction as inserts/updates
 */
internal suspend fun WebDavDataSource.syncWebDav(
    onLoading: (Boolean) -> Unit,
    onError: (String) -> Unit,
    scope: CoroutineScope
) {
    val sources = SettingsManager.webDavSources.value.filter { it.enabled }
    if (sources.isEmpty()) return

    // Set only after the empty check, so a sync without sources never toggles loading.
    onLoading(true)
    try {
        val localWebDavSongs = songDao.getAllSongsOnce()
            .filter { it.isRemote && it.originProvider == "WEBDAV" }

        // ── 1. Collect negative-ID rows for cleanup ──────────────────────
        val negativeIds = localWebDavSongs.filter { it.id < 0L }.map { it.id }
        if (negativeIds.isNotEmpty()) {
            Log.w("WebDavDataSource", "检测到 ${negativeIds.size} 首负数 ID 歌曲，执行数据清洗...")
            // Runs before the scan and commits on its own, so these rows stay deleted even if the
            // sync aborts later.
            db.withTransaction { removeSongsByIds(negativeIds) }
        }

        // ── 2. Refresh list ──────────────────────────────────────────────
        val refreshedLocalWebDavSongs =
            localWebDavSongs.filter { it.id >= 0L }
        val refreshedLocalMap = refreshedLocalWebDavSongs.associateBy { it.id }

        // ── 3. Scan all sources with retry ──────────────────────────────
        val allScannedSongs = mutableListOf<Song>()
        val failedSources = mutableListOf<String>()
        val scannedUrls = mutableListOf<String>()

        for (source in sources) {
            var retryCount = 0
            val maxRetries = 4
            var lastPartialSongs: List<Song> = emptyList()

            while (true) {
                val result = WebDavLoader.scanWebDav(source.url, source.user, source.pass)
                if (result.isComplete) {
                    allScannedSongs.addAll(result.songs)
                    scannedUrls.add(source.url)
                    break
                } else {
                    // Keep the largest partial result seen across attempts, not the latest.
                    if (result.songs.size > lastPartialSongs.size) {
                        lastPartialSongs = result.songs
                    }
                    // An incomplete result without an error ends the loop at once: the source's
                    // songs are dropped and it counts as neither scanned nor failed.
                    val error = result.error ?: break
                    retryCount++
                    if (retryCount > maxRetries) {
                        failedSources.add(source.name)
                        // Partial songs are kept, but the URL is never added to scannedUrls, so
                        // rows from a failed source are not treated as stale.
                        if (lastPartialSongs.isNotEmpty()) allScannedSongs.addAll(lastPartialSongs)
                        break
                    }
                    val baseDelay = if (error is UnknownHostException) 3000L else 1000L
                    // Doubling back-off: retries 1 to 4 wait 1, 2, 4 and 8 s, or 3, 6, 12 and 24 s
                    // after an UnknownHostException, so a source gets five attempts in all.
                    val delayTime = baseDelay * (1 shl (retryCount - 1))
                    delay(delayTime)
                }
            }
        }

        // ── Abort-with-cache if nothing was scanned and a source failed ──
        if (allScannedSongs.isEmpty() && refreshedLocalWebDavSongs.isNotEmpty() && failedSources.isNotEmpty()) {
            onError("无法连接服务器，将显示上次扫描的缓存")
            return
        }

        // ── 4. Diff and build write batches ─────────────────────────────
        val toInsert = mutableListOf<SongEntity>()
        val toUpdate = mutableListOf<SongEntity>()
        val needsParsingIds = mutableListOf<Long>()

        for (remoteSong in allScannedSongs) {
            val localSong = refreshedLocalMap[remoteSong.id]

            if (localSong == null) {
                toInsert += remoteSong.toEntity().copy(
                    isParsing = true,
                    isAvailable = true,
                    generatedColor = FormatUtils.generateColor(remoteSong.title, remoteSong.artist),
                    qualityTag = FormatUtils.generateQualityTag(remoteSong.quality),
                    qualityDetail = FormatUtils.generateQualityDetail(
                        remoteSong.format, remoteSong.quality,
                        remoteSong.bitDepth, remoteSong.sampleRate, remoteSong.bitrate
                    ),
                    originSourceId = remoteSong.originSourceId,
                    originProvider = "WEBDAV"
                )
                needsParsingIds.add(remoteSong.id)
            } else {
                // A remote size of 0 or less never counts as a size change.
                val sizeChanged = localSong.size != remoteSong.size && remoteSong.size > 0
                // The date is only compared when sizes match; gaps of 5000 or less are ignored.
                val dateChanged = Math.abs(localSong.dateModified - remoteSong.dateModified) > 5000L
                val wouldUpdate =
                    sizeChanged || (localSong.size == remoteSong.size && dateChanged) ||
                    !localSong.isAvailable ||
                    localSong.qualityTag.isNullOrEmpty() || localSong.qualityDetail.isNullOrEmpty() ||
                    localSong.generatedColor == 0 ||
                    localSong.originSourceId != remoteSong.originSourceId ||
                    localSong.originProvider != "WEBDAV"

                if (wouldUpdate) {
                    toUpdate += localSong.copy(
                        isParsing = true,
                        isAvailable = true,
                        size = remoteSong.size,
                        dateModified = remoteSong.dateModified,
                        qualityTag = FormatUtils.generateQualityTag(remoteSong.quality),
                        qualityDetail = FormatUtils.generateQualityDetail(
                            remoteSong.format, remoteSong.quality,
                            remoteSong.bitDepth, remoteSong.sampleRate, remoteSong.bitrate
                        ),
                        generatedColor = FormatUtils.generateColor(remoteSong.title, remoteSong.artist),
                        originSourceId = remoteSong.originSourceId,
                        originProvider = "WEBDAV"
                    )
                    needsParsingIds.add(remoteSong.id)
                } else if (needsMetadataParsing(localSong)) {
                    needsParsingIds.add(remoteSong.id)
                }
            }
        }

        // ── 5. Stale removal ─────────────────────────────────────────────
        val normalizedScannedUrls = scannedUrls.map { url ->
            val withSlash = if (url.endsWith("/")) url else "$url/"
            // Adding a trailing slash stops "/music" from prefix-matching "/music2/..."; the
            // parsed URL form is used so local paths compare in the same encoding, with the raw
            // string as a fallback.
            withSlash.toHttpUrlOrNull()?.toString() ?: withSlash
        }
        val scannedIds = allScannedSongs.map { it.id }.toSet()
        // Only rows belonging to a fully scanned source can be removed, and only if the scan no
        // longer returned their ID.
        val staleIds = refreshedLocalWebDavSongs
            .filter { local ->
                normalizedScannedUrls.any { source ->
                    local.originSourceId == source || local.path?.startsWith(source) == true
                }
            }
            .filter { local -> local.id !in scannedIds }
            .map { it.id }

        // ── 6. Apply all writes in a single atomic transaction ───────────
        if (toInsert.isNotEmpty() || toUpdate.isNotEmpty() || staleIds.isNotEmpty()) {
            // Stale deletes, inserts and updates commit together or not at all.
            db.withTransaction {
                applySongChanges(staleIds, toInsert, toUpdate)
            }
        }

        // ── 7. Trigger deep parsing ──────────────────────────────────────
        if (needsParsingIds.isNotEmpty()) {
            startDeepParsing(needsParsingIds, scope)
        }

        if (failedSources.isNotEmpty()) {
            onError("部分源同步失败: ${failedSources.joinToString(", ")}")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        onError(e.localizedMessage ?: "WebDAV 扫描失败")
    } finally {
        // Also runs on the early cache return and on exceptions.
        onLoading(false)
    }
}
