/*
 * Keeps a local song table in step with the enabled WebDAV servers, then fills in missing tags in
 * the background. A scan (loadWebDavMusic → loadWebDavMusicWork) lists each source with retries
 * and diffs the results against database rows. It writes inserts, updates and stale deletions in
 * one transaction, then hands the ids that need tags to startDeepParsing. That method queues ids
 * on parseChannel, marks them in pendingTaskIds, and starts a parsing loop if none is active; the
 * loop launches parseTrack tasks up to the current concurrency limit. Each parsed entity goes
 * through updateChannel to a batch writer, and the pending set, retry map and back-off flags are
 * cleared when the loop ends.
 */
package com.mimetix.monomusic.data.datasource

import android.content.Context
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.data.db.SongDao
import com.mimetix.monomusic.data.db.SongEntity
import android.util.Log
import androidx.room.withTransaction
import com.mimetix.monomusic.data.AudioQuality
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.WebDavLoader
import com.mimetix.monomusic.data.toEntity
import com.mimetix.monomusic.utils.FormatUtils
import com.mimetix.monomusic.utils.Media3MetadataProvider
import com.mimetix.monomusic.utils.PinyinUtils
import com.mimetix.monomusic.utils.SettingsManager
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.pow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * WebDAV 数据源
 *
 * 从远程 WebDAV 服务器拉取音乐文件，列表与深度解析分离：
 * 列表入库后，需要补全元数据的歌曲在后台排队深度解析。
 */
class WebDavDataSource(
    internal val context: Context,
    internal val songDao: SongDao,
    internal val db: AppDatabase,
) {

    /** 深度解析进度：Pair(已完成数, 总数)；null 表示空闲或已完成，用于 UI 展示 */
    private val _metadataSyncProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    /**
     * Read-only view for observers; only this class writes the progress pair.
     */
    val metadataSyncProgress: StateFlow<Pair<Int, Int>?> = _metadataSyncProgress.asStateFlow()

    /**
     * 深度解析任务通道（自维护队列）
     *
     * 容量不限，任务不会被丢弃，由后台按顺序消费。
     */
    internal val parseChannel = Channel<Long>(Channel.UNLIMITED)
    /** 分块写入通道：解析结果由后台攒批写库。容量有限以限制内存，满时 send 会挂起形成背压。 */
    internal var updateChannel = Channel<SongEntity>(256)
    /** 正在深度解析的歌曲 id，用于去重 */
    internal val pendingTaskIds = Collections.synchronizedSet(HashSet<Long>())
    /** 失败重试计数（songId -> retryCount） */
    internal val retryMap = ConcurrentHashMap<Long, Int>()
    /** 当前这一批深度解析的总数（用于进度） */
    private val _totalTasks = AtomicInteger(0)
    /** 已完成的解析任务数 */
    internal val _completedTasks = AtomicInteger(0)
    /**
     * Guards the read-modify-write of _currentConcurrency, successInARow and isBackingOff, which
     * several parse tasks touch at once.
     */
    internal val concurrencyLock = Mutex()
    /**
     * The limit runParsingLoop compares against activeTasks; startParsingLoop resets it, and smart
     * mode raises or halves it while parsing.
     */
    internal val _currentConcurrency = MutableStateFlow(2) // 初始并发数
    val currentConcurrency: StateFlow<Int> = _currentConcurrency.asStateFlow()

    /** 解析循环的退避状态与连续成功次数，循环结束时复位 */
    internal var isBackingOff = false
    /**
     * Counts consecutive successes in smart mode; ten in a row raise the limit by one, and a final
     * failure sets it back to 0.
     */
    internal var successInARow = 0

    /**
     * The current consumer; an inactive or null job means the next startDeepParsing call may reset
     * the counters and start a new loop.
     */
    private var parsingJob: Job? = null

    /** 元数据版本低于 1，且时长为 0 或 artist 为 未知艺术家/Unknown Artist 时视为需解析 */
    internal fun needsMetadataParsing(entity: SongEntity): Boolean {
        // A song whose duration is still 0 lacks real tags. For example, version 0 with duration 0
        // needs parsing, version 0 with 180000 ms and a real artist does not, and any row at
        // version 1 never does.
        val durationOk = entity.duration > 0L
        val artistOk = entity.artist != "未知艺术家" && entity.artist != "Unknown Artist"
        val needParseByVersion = entity.metadataVersion < 1
        // 已有元数据且版本已最新则不再入队
        return needParseByVersion && (!durationOk || !artistOk)
    }

    /**
     * 通知单曲解析完成，此处仅更新进度/去重状态。
     */
    fun notifySongParsed(songId: Long) {
        // Only the first removal of an id counts. A repeated or unknown id changes nothing, so
        // completions are never counted twice.
        if (pendingTaskIds.remove(songId)) {
            _completedTasks.incrementAndGet()
            retryMap.remove(songId)
            val total = _totalTasks.get()
            val completed = _completedTasks.get()
            // For example, total 5 and completed 5 with nothing pending clears the progress to
            // null; 3 of 5 publishes (3, 5).
            if (total > 0 && completed >= total && pendingTaskIds.isEmpty()) {
                _metadataSyncProgress.value = null
            } else if (total > 0) {
                _metadataSyncProgress.value = completed to total
            }
        }
    }

    /**
     * 启动深度解析
     *
     * 1. DB 作为单一事实来源：从 DB 读当前歌曲，按 [needsMetadataParsing] 筛出最小待解析集合。
     * 2. 待解析集合中过滤掉已在 [pendingTaskIds] 的 id（避免同一首被两个 Job 同时入队）。
     * 3. 将筛选后的 id 入队并更新计数、启动/不中断 Worker。
     */
    internal fun startDeepParsing(songIds: List<Long>, scope: CoroutineScope) {
        // An empty list neither resets counters nor starts a loop.
        if (songIds.isEmpty()) return
        // Counters reset only when no loop is running. Ids added during an active loop are counted
        // into the current batch's total instead.
        if (parsingJob?.isActive != true) {
            pendingTaskIds.clear()
            retryMap.clear()
            _totalTasks.set(0)
            _completedTasks.set(0)
        }
        scope.launch(Dispatchers.IO) {
            // The database is read again here, so rows written by the scan just before
            // (metadataVersion 0) pass the filter. Ids missing from the table are dropped.
            val allFromDb = songDao.getAllSongsOnce()
            val byId = allFromDb.associateBy { it.id }
            val withIds = songIds
                .mapNotNull { id -> byId[id]?.takeIf { needsMetadataParsing(it) } }
            // Set.add returns false for ids already pending, so an id queued by an earlier call is
            // not queued or counted a second time.
            val filtered = withIds.filter { pendingTaskIds.add(it.id) }

            if (filtered.isNotEmpty()) {
                _totalTasks.addAndGet(filtered.size)
                filtered.forEach {
                    retryMap.remove(it.id)
                    // The channel is unlimited, so trySend does not fail for capacity; a leftover
                    // retry count is dropped so the song starts with no back-off delay.
                    parseChannel.trySend(it.id)
                }
            }
            // Started after the ids are queued, so a new consumer finds them already waiting. The
            // check and the start are one step, so two calls cannot both start a loop.
            synchronized(this@WebDavDataSource) { if (parsingJob?.isActive != true) startParsingLoop(scope) }
        }
    }

    /** 启动并维护深度解析消费者（仅当无活跃 Job 时启动） */
    private fun startParsingLoop(scope: CoroutineScope) {
        // The loop runs on IO and lives as long as there is queued or running work; its finally
        // block is what ends a batch.
        parsingJob = scope.launch(Dispatchers.IO) {
            val maxConcurrency = SettingsManager.webDavParseConcurrency.value
            // For example, -1 (no limit, smart mode) gives 2, 0 gives 1 and 4 gives 4. Only -1
            // lets the limit change during parsing.
            val initialConcurrency = if (maxConcurrency == -1) 2 else maxConcurrency.coerceAtLeast(1) // 无限制(-1)时从 2 起步
            concurrencyLock.withLock { _currentConcurrency.value = initialConcurrency }
            // A fresh channel per loop: the previous loop closed its own in the finally block.
            updateChannel = Channel(256)
            // The writer is a direct child of this job and sits outside the coroutineScope below.
            // It keeps running until the channel is closed in finally.
            val batchWriterJob = launch { runBatchUpdateJob() }
            try {
                // coroutineScope returns only after every parse task it launched, and any back-off
                // coroutine those tasks started, has finished.
                coroutineScope {
                    runParsingLoop(this, maxConcurrency == -1)
                }
            } finally {
                // Runs on normal exit and on cancellation, so the next loop starts with no
                // back-off and no success streak.
                isBackingOff = false
                successInARow = 0
                _metadataSyncProgress.value = null
                // 关闭写入通道后等待批量写入完成
                updateChannel.close()
                batchWriterJob.join()
                pendingTaskIds.clear()
                retryMap.clear()
            }
        }
    }

    /**
     * A source URL in the form the scan stores as originSourceId and prefixes song paths with.
     * Adding a trailing slash stops "/music" from prefix-matching "/music2/..."; the parsed URL
     * form is used so local paths compare in the same encoding, with the raw string as a fallback.
     */
    private fun normalizeSourceUrl(url: String): String {
        val withSlash = if (url.endsWith("/")) url else "$url/"
        return withSlash.toHttpUrlOrNull()?.toString() ?: withSlash
    }

    /** 刷新深度解析进度；全部完成且无待处理任务时置空 */
    private fun updateProgress() {
        // Same rule as in notifySongParsed. Here it also publishes (0, 0) when no total has been
        // set, where notifySongParsed leaves the value alone.
        val total = _totalTasks.get()
        val completed = _completedTasks.get()
        if (total > 0 && completed >= total && pendingTaskIds.isEmpty()) {
            _metadataSyncProgress.value = null
            return
        }
        _metadataSyncProgress.value = completed to total
    }

    /**
     * 在 IO 线程从 WebDAV 加载音乐。
     */
    suspend fun loadWebDavMusic(
        onLoading: (Boolean) -> Unit,
        onError: (String) -> Unit = {},
        scope: CoroutineScope
    ) {
        // Moves the whole scan, database work and waits onto the IO dispatcher, so callers may
        // invoke it from the main thread.
        withContext(Dispatchers.IO) {
            loadWebDavMusicWork(onLoading, onError, scope)
        }
    }

    /**
     * 同步所有已启用的 WebDAV 源（MusicRepository.loadRemoteMusic 调用）。
     */
    suspend fun syncWebDavSources(onError: (String) -> Unit, scope: CoroutineScope) {
        // Passes a no-op loading callback, so this path reports only errors.
        loadWebDavMusic(
            {},
            onError,
            scope
        )
    }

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
    private suspend fun loadWebDavMusicWork(
        onLoading: (Boolean) -> Unit,
        onError: (String) -> Unit,
        scope: CoroutineScope
    ) {
        // Disabled sources are not scanned. Their URLs never enter scannedUrls, so their rows are
        // not treated as stale.
        val sources = SettingsManager.webDavSources.value.filter { it.enabled }
        if (sources.isEmpty()) return

        onLoading(true)
        try {
            // Only remote rows from the WEBDAV provider take part in the diff and the cleanup.
            val localWebDavSongs = songDao.getAllSongsOnce()
                .filter { it.isRemote && it.originProvider == "WEBDAV" }

            // ── 1. Collect negative-ID rows for cleanup ──────────────────────
            val negativeIds = localWebDavSongs.filter { it.id < 0L }.map { it.id }
            // These rows are deleted before any scan, in a separate transaction, so they are gone
            // even if the scan later aborts.
            if (negativeIds.isNotEmpty()) {
                Log.w("WebDavDataSource", "检测到 ${negativeIds.size} 首负数 ID 歌曲，执行数据清洗...")
                db.withTransaction { removeSongsByIds(negativeIds) }
            }

            // ── 2. Refresh list ──────────────────────────────────────────────
            val refreshedLocalWebDavSongs =
                localWebDavSongs.filter { it.id >= 0L }
            // The map keys are the same ids the scanner assigns, so a remote song matches its row
            // by id alone.
            val refreshedLocalMap = refreshedLocalWebDavSongs.associateBy { it.id }

            // ── 3. Scan all sources with retry ──────────────────────────────
            val allScannedSongs = mutableListOf<Song>()
            val failedSources = mutableListOf<String>()
            val scannedUrls = mutableListOf<String>()

            // Sources are scanned one after another, so retry waits on one source delay the rest.
            for (source in sources) {
                var retryCount = 0
                val maxRetries = 4
                var lastPartialSongs: List<Song> = emptyList()

                while (true) {
                    val result = WebDavLoader.scanWebDav(source.url, source.user, source.pass)
                    // Only a complete listing adds the source URL to scannedUrls, which makes its
                    // missing rows eligible for stale removal.
                    if (result.isComplete) {
                        allScannedSongs.addAll(result.songs)
                        scannedUrls.add(source.url)
                        break
                    } else {
                        // Keeps the largest partial listing seen across attempts, to be used only
                        // if every retry fails.
                        if (result.songs.size > lastPartialSongs.size) {
                            lastPartialSongs = result.songs
                        }
                        // An incomplete result with no error ends the attempts for this source
                        // without marking it scanned or failed, and its songs are not added.
                        val error = result.error ?: break
                        retryCount++
                        if (retryCount > maxRetries) {
                            failedSources.add(source.name)
                            // Partial songs are kept, but the source stays out of scannedUrls, so
                            // none of its local rows are deleted as stale.
                            if (lastPartialSongs.isNotEmpty()) allScannedSongs.addAll(lastPartialSongs)
                            break
                        }
                        val baseDelay = if (error is UnknownHostException) 3000L else 1000L
                        // Waits double per retry: 1000, 2000, 4000 and 8000 ms, or 3000, 6000,
                        // 12000 and 24000 ms when the host cannot be resolved. The fifth failure
                        // ends the attempts.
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
                // Ids below zero were removed from the map, so such a remote id always takes the
                // insert branch.
                val localSong = refreshedLocalMap[remoteSong.id]

                if (localSong == null) {
                    toInsert += remoteSong.toEntity().copy(
                        metadataVersion = 0, // 待深度解析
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
                    // Every new row starts at metadataVersion 0 and is always queued for tag
                    // parsing.
                    needsParsingIds.add(remoteSong.id)
                } else {
                    // A remote size of 0 is ignored. The date counts only when sizes are equal and
                    // the times differ by more than 5000 ms, for example 7000 ms apart.
                    val sizeChanged = localSong.size != remoteSong.size && remoteSong.size > 0
                    val dateChanged = Math.abs(localSong.dateModified - remoteSong.dateModified) > 5000L
                    val wouldUpdate =
                        sizeChanged || (localSong.size == remoteSong.size && dateChanged) ||
                        !localSong.isAvailable ||
                        localSong.qualityTag.isNullOrEmpty() || localSong.qualityDetail.isNullOrEmpty() ||
                        localSong.generatedColor == 0 ||
                        localSong.originSourceId != remoteSong.originSourceId ||
                        localSong.originProvider != "WEBDAV"

                    // An update rewrites metadataVersion to 0, so the song is parsed again even if
                    // it had full tags.
                    if (wouldUpdate) {
                        toUpdate += localSong.copy(
                            metadataVersion = 0, // 文件有变化，重新深度解析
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
            val normalizedScannedUrls = scannedUrls.map { url -> normalizeSourceUrl(url) }
            // Stale means a row belongs to a fully scanned source, by originSourceId or path
            // prefix, but its id was not returned by any scan.
            val scannedIds = allScannedSongs.map { it.id }.toSet()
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
                // Deletes, inserts and updates commit together, so observers never see a
                // half-applied sync.
                db.withTransaction {
                    applySongChanges(staleIds, toInsert, toUpdate)
                }
            }

            // ── 7. Trigger deep parsing ──────────────────────────────────────
            if (needsParsingIds.isNotEmpty()) {
                // Runs after the commit, because startDeepParsing re-reads the table to decide
                // what to queue.
                startDeepParsing(needsParsingIds, scope)
            }

            // Reported after the writes, so a partly failed sync still saves what was scanned.
            if (failedSources.isNotEmpty()) {
                onError("部分源同步失败: ${failedSources.joinToString(", ")}")
            }
        } catch (e: Exception) {
            // Any exception aborts the rest of the scan. The message goes to onError, and finally
            // still turns the loading state off.
            e.printStackTrace()
            onError(e.localizedMessage ?: "WebDAV 扫描失败")
        } finally {
            onLoading(false)
        }
    }

    /** 按 id 分批删除歌曲 */
    private suspend fun removeSongsByIds(ids: List<Long>) {
        // For example, 250 ids become calls of 100, 100 and 50. The caller supplies the
        // transaction.
        ids.chunked(100).forEach { songDao.deleteSongsByIds(it) }
    }

    /**
     * Deletes run first, so an id that is both stale and re-inserted cannot clash. All three steps
     * run inside the caller's transaction.
     */
    private suspend fun applySongChanges(
        idsToDelete: List<Long>,
        toInsert: List<SongEntity>,
        toUpdate: List<SongEntity>
    ) {
        // Delete, insert and update in batches of 100
        idsToDelete.chunked(100).forEach { songDao.deleteSongsByIds(it) }
        toInsert.chunked(100).forEach { songDao.insertSongsIgnore(it) }
        toUpdate.chunked(100).forEach { songDao.updateSongs(it) }
    }

    /**
     * A polling dispatcher: it never suspends on receive, so it can check the concurrency limit
     * before taking each id.
     */
    private suspend fun runParsingLoop(scope: CoroutineScope, isSmartMode: Boolean) {
        val activeTasks = AtomicInteger(0)
        while (scope.isActive) {
            // Nothing queued and nothing running: wait once more, then stop if still idle
            if (parseChannel.isEmpty && activeTasks.get() == 0) {
                // The grace wait lets a retry that parseTrack re-sends, or ids from a new
                // startDeepParsing call, arrive before the loop ends.
                delay(500)
                if (parseChannel.isEmpty && activeTasks.get() == 0) break
            }

            // Check limits and get next item
            if (activeTasks.get() < _currentConcurrency.value) {
                // tryReceive does not suspend, so an empty queue falls through to the short wait
                // below.
                val result = parseChannel.tryReceive()
                if (result.isSuccess) {
                    val trackId = result.getOrThrow()
                    // The counter rises before launch, so the idle check above sees the task as
                    // running before it starts.
                    activeTasks.incrementAndGet()
                    // The task is a child of the loop's scope; cancelling the loop cancels every
                    // running parse.
                    scope.launch { parseTrack(trackId, isSmartMode, activeTasks) }
                } else {
                    // Channel momentarily empty, wait a bit
                    delay(100)
                }
            } else {
                // Concurrency limit reached, wait a bit
                delay(200)
            }
        }
    }

    /**
     * 深度解析单曲；在解析协程自身的作用域内运行，退避恢复也在其中启动。
     */
    private suspend fun CoroutineScope.parseTrack(songId: Long, isSmartMode: Boolean, activeTasks: AtomicInteger) {
        // Set to false only when the song is sent back to the queue. Then it stays pending and is
        // not counted as completed.
        var finished = true
        try {
            // Early returns count the song as completed through the finally block.
            val song = songDao.getSongById(songId) ?: return
            if (!song.isRemote) return

            val sources = SettingsManager.webDavSources.value
            // The source URL is normalized as the scan stores it (trailing slash, parsed URL
            // form), so "/music" does not prefix "/music2/..." and encodings compare alike.
            val isScanned = sources.any { it.enabled && song.path.startsWith(normalizeSourceUrl(it.url)) }
            if (!isScanned) return
            // Protects against parsing twice when the row was already finished by another pass.
            if (song.metadataVersion >= 1) return

            // 指数退避
            val retry = retryMap.getOrDefault(songId, 0)
            if (retry > 0) {
                // For example, retry 1 waits 2000 ms, 2 waits 4000 ms and 3 waits 8000 ms; 30000
                // ms is the upper limit.
                val delayMs = minOf(1000L * 2.0.pow(retry).toLong(), 30000L)
                delay(delayMs)
            }

            try {
                val meta = Media3MetadataProvider.fetchMetadata(context, song.path)
                if (meta != null) {
                    // A path without a dot yields the whole path upper-cased, which matches no
                    // lossless entry.
                    val extension = song.path.substringAfterLast(".").uppercase()
                    val isLossless = extension in listOf("FLAC", "WAV", "APE", "DSD", "DSF", "DFF", "ALAC", "DSL")

                    val finalQuality = when {
                        // For example, FLAC at 96000 Hz or 24 bits is HI_RES, FLAC at 44100 Hz and
                        // 16 bits is LOSSLESS, and a lossy file at 256000 bps is STANDARD while
                        // 320000 bps is HIGH.
                        isLossless && (meta.sampleRate > 48000 || meta.bitDepth > 16) -> AudioQuality.HI_RES
                        isLossless -> AudioQuality.LOSSLESS
                        meta.bitrate < 320 * 1000 -> AudioQuality.STANDARD
                        else -> AudioQuality.HIGH
                    }

                    val updatedTitle = meta.title ?: song.title
                    val updatedArtist = meta.artist ?: song.artist
                    val updatedAlbum = meta.album ?: song.album
                    val updatedCover = meta.coverPath ?: song.customCoverUri
                    val updatedColor = FormatUtils.generateColor(meta.title ?: song.title, meta.artist ?: song.artist)
                    val updatedQualityTag = FormatUtils.generateQualityTag(finalQuality)
                    // The metadata bitrate is in bits per second and is stored divided by 1000,
                    // for example 320000 as 320.
                    val updatedQualityDetail = FormatUtils.generateQualityDetail(extension, finalQuality, meta.bitDepth, meta.sampleRate, meta.bitrate / 1000)
                    val updatedTitlePinyin = PinyinUtils.getPinyinForSort(meta.title ?: song.title)
                    val updatedArtistPinyin = PinyinUtils.getPinyinForSort(meta.artist ?: song.artist)

                    // metadataVersion 1 is what stops needsMetadataParsing and the check above
                    // from queueing this song again.
                    val updatedSong = song.copy(
                        title = updatedTitle,
                        artist = updatedArtist,
                        album = updatedAlbum,
                        duration = meta.durationMs,
                        quality = finalQuality.name,
                        bitrate = meta.bitrate / 1000,
                        sampleRate = meta.sampleRate,
                        bitDepth = meta.bitDepth,
                        customCoverUri = updatedCover,
                        metadataVersion = 1,
                        generatedColor = updatedColor,
                        qualityTag = updatedQualityTag,
                        qualityDetail = updatedQualityDetail,
                        titlePinyin = updatedTitlePinyin,
                        artistPinyin = updatedArtistPinyin
                    )
                    // The channel holds 256 entries, so this suspends while the batch writer is
                    // behind, which slows parsing down.
                    updateChannel.send(updatedSong)
                } else {
                    // A null result is thrown so that it takes the same retry path as a failed
                    // fetch.
                    throw Exception("Metadata null")
                }

                // Ten successes in a row raise the limit by one, up to 10, unless a back-off is
                // running.
                if (isSmartMode) {
                    concurrencyLock.withLock {
                        successInARow++
                        if (successInARow >= 10 && _currentConcurrency.value < 10 && !isBackingOff) {
                            _currentConcurrency.value += 1
                            successInARow = 0
                        }
                    }
                }
            } catch (e: Exception) {
                // Attempts 0, 1 and 2 requeue the song, so a song gets four tries in all before it
                // counts as done.
                val attempts = retryMap.getOrDefault(songId, 0)
                if (attempts < 3) {
                    retryMap[songId] = attempts + 1
                    parseChannel.send(songId)
                    finished = false
                } else {
                    if (isSmartMode) {
                        concurrencyLock.withLock {
                            successInARow = 0
                            if (!isBackingOff) {
                                isBackingOff = true
                                // Halving never goes below 1, for example 5 becomes 2 and 1 stays
                                // 1. Only one back-off runs at a time.
                                _currentConcurrency.value = maxOf(_currentConcurrency.value / 2, 1)
                                // Launched in the parse task's scope, so that task's job does not
                                // complete until recovery ends.
                                launch {
                                    backOffRecovery()
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs on every path, including early returns and cancellation, so the loop's running
            // count stays accurate.
            activeTasks.decrementAndGet()
            if (finished) {
                pendingTaskIds.remove(songId)
                _completedTasks.incrementAndGet()
                updateProgress()
            }
        }
    }

    /** 批量写库：攒够 10 首或超过 1 秒即写入，通道关闭后写完剩余并退出 */
    private suspend fun CoroutineScope.runBatchUpdateJob() {
        // Only this coroutine touches the buffer, so it needs no lock.
        val buffer = mutableListOf<SongEntity>()
        var lastFlushTime = System.currentTimeMillis()

        try {
            while (isActive) {
                // A timeout returns null. The time-based flush below then still writes songs that
                // have been waiting more than a second.
                val result = withTimeoutOrNull(1000) {
                    receiveUpdate()
                }
                var isClosed = false

                if (result != null) {
                    if (result.isClosed) {
                        isClosed = true
                    } else if (result.isSuccess) {
                        buffer.add(result.getOrThrow())
                    }
                }

                val currentTime = System.currentTimeMillis()
                val timeSinceLastFlush = currentTime - lastFlushTime

                // For example, 10 buffered songs flush at once, 3 songs flush after a second, and
                // a closed channel always flushes what is left.
                if (buffer.size >= 10 || (buffer.isNotEmpty() && timeSinceLastFlush >= 1000) || isClosed) {
                    if (buffer.isNotEmpty()) {
                        try {
                            // A copy is written so that clearing the buffer cannot change the list
                            // handed to the DAO.
                            songDao.updateSongs(buffer.toList())
                        } catch (e: Exception) {
                        }
                        buffer.clear()
                    }
                    // The flush time moves only when a flush condition holds, so a partial buffer
                    // keeps counting from the last write.
                    lastFlushTime = currentTime
                }

                if (isClosed && buffer.isEmpty()) {
                    break
                }
            }
        } catch (e: Exception) {
            // 出错时结束循环，剩余歌曲在 finally 中写入
        } finally {
            // Writes songs still buffered when the loop is cancelled or fails.
            if (buffer.isNotEmpty()) {
                 try {
                    songDao.updateSongs(buffer)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * receiveCatching reports a closed channel as a result rather than throwing, which is how the
     * writer sees the close at the end of a loop.
     */
    private suspend fun receiveUpdate(): ChannelResult<SongEntity> {
        return updateChannel.receiveCatching()
    }

    private suspend fun backOffRecovery() {
        // For 10 seconds after a back-off, the limit cannot grow. Clearing the flag under the lock
        // lets successes raise it again.
        delay(10000)
        concurrencyLock.withLock { isBackingOff = false }
    }
}
