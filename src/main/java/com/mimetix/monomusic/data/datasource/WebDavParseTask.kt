package com.mimetix.monomusic.data.datasource

import com.mimetix.monomusic.data.AudioQuality
import com.mimetix.monomusic.utils.FormatUtils
import com.mimetix.monomusic.utils.Media3MetadataProvider
import com.mimetix.monomusic.utils.PinyinUtils
import com.mimetix.monomusic.utils.SettingsManager
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal class WebDavParseTask(
    private val dataSource: WebDavDataSource,
    private val songId: Long,
    private val isSmartMode: Boolean,
    private val activeTasks: AtomicInteger
) {
    suspend fun run(scope: CoroutineScope) {
        // Early returns and final failures still count as finished, so progress always advances
        // for them.
        var finished = true
        try {
            val song = dataSource.songDao.getSongById(songId) ?: return
            if (!song.isRemote) return

            val sources = SettingsManager.webDavSources.value
            // Trailing slashes are trimmed so a source URL ending in "/" still prefixes its song
            // paths.
            val isScanned = sources.any { it.enabled && song.path.startsWith(it.url.trimEnd('/')) }
            if (!isScanned) return
            if (song.metadataVersion >= 1) return

            // 指数退避
            val retry = dataSource.retryMap.getOrDefault(songId, 0)
            if (retry > 0) {
                // With retry 1, 2 and 3 the wait is 2 s, 4 s and 8 s, capped at 30 s.
                val delayMs = minOf(1000L * 2.0.pow(retry).toLong(), 30000L)
                delay(delayMs)
            }

            try {
                val meta = Media3MetadataProvider.fetchMetadata(dataSource.context, song.path)
                if (meta != null) {
                    val extension = song.path.substringAfterLast(".").uppercase()
                    val isLossless = extension in listOf("FLAC", "WAV", "APE", "DSD", "DSF", "DFF", "ALAC", "DSL")

                    val finalQuality = when {
                        isLossless && (meta.sampleRate > 48000 || meta.bitDepth > 16) -> AudioQuality.HI_RES
                        isLossless -> AudioQuality.LOSSLESS
                        // The bitrate is in bits per second, so lossy files below 320 kbps are
                        // standard.
                        meta.bitrate < 320 * 1000 -> AudioQuality.STANDARD
                        else -> AudioQuality.HIGH
                    }

                    val updatedTitle = meta.title ?: song.title
                    val updatedArtist = meta.artist ?: song.artist
                    val updatedAlbum = meta.album ?: song.album
                    val updatedCover = meta.coverPath ?: song.customCoverUri
                    val updatedColor = FormatUtils.generateColor(meta.title ?: song.title, meta.artist ?: song.artist)
                    val updatedQualityTag = FormatUtils.generateQualityTag(finalQuality)
                    val updatedQualityDetail = FormatUtils.generateQualityDetail(extension, finalQuality, meta.bitDepth, meta.sampleRate, meta.bitrate / 1000)
                    val updatedTitlePinyin = PinyinUtils.getPinyinForSort(meta.title ?: song.title)
                    val updatedArtistPinyin = PinyinUtils.getPinyinForSort(meta.artist ?: song.artist)

                    val updatedSong = song.copy(
                        title = updatedTitle,
                        artist = updatedArtist,
                        album = updatedAlbum,
                        durationMs = meta.durationMs,
                        qualityName = finalQuality.name,
                        bitrate = meta.bitrate / 1000,
                        sampleRate = meta.sampleRate,
                        bitDepth = meta.bitDepth,
                        coverPath = updatedCover,
                        metadataVersion = 1,
                        color = updatedColor,
                        qualityTag = updatedQualityTag,
                        qualityDetail = updatedQualityDetail,
                        titlePinyin = updatedTitlePinyin,
                        artistPinyin = updatedArtistPinyin
                    )
                    dataSource.updateChannel.send(updatedSong)
                } else {
                    // Null metadata goes through the same retry path as a thrown error.
                    throw Exception("Metadata null")
                }

                if (isSmartMode) {
                    dataSource.concurrencyLock.withLock {
                        dataSource.successInARow++
                        if (dataSource.successInARow >= 10 && dataSource._currentConcurrency.value < 10 && !dataSource.isBackingOff) {
                            dataSource._currentConcurrency.value += 1
                            dataSource.successInARow = 0
                        }
                    }
                }
            } catch (e: Exception) {
                val attempts = dataSource.retryMap.getOrDefault(songId, 0)
                // After three retries the song is dropped as completed without a metadata update.
                if (attempts < 3) {
                    dataSource.retryMap[songId] = attempts + 1
                    dataSource.parseChannel.send(songId)
                    // Requeued songs skip the finally bookkeeping, so they stay pending and are
                    // not counted as completed twice.
                    finished = false
                } else {
                    if (isSmartMode) {
                        dataSource.concurrencyLock.withLock {
                            dataSource.successInARow = 0
                            if (!dataSource.isBackingOff) {
                                dataSource.isBackingOff = true
                                // Concurrency is halved with a floor of 1, for example 7 becomes
                                // 3. This happens only on the first failure of a back-off, which
                                // also starts the recovery.
                                dataSource._currentConcurrency.value = maxOf(dataSource._currentConcurrency.value / 2, 1)
                                scope.launch {
                                    dataSource.backOffRecovery()
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // This runs on every exit, including the early returns.
            activeTasks.decrementAndGet()
            if (finished) {
                dataSource.pendingTaskIds.remove(songId)
                dataSource._completedTasks.incrementAndGet()
                StartParsingLoop.updateProgress(dataSource)
            }
        }
    }
}
