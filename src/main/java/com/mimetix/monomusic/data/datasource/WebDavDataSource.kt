package com.mimetix.monomusic.data.datasource

import android.content.Context
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.data.db.SongDao
import com.mimetix.monomusic.data.db.SongEntity
import com.mimetix.monomusic.utils.SettingsManager
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
    val metadataSyncProgress: StateFlow<Pair<Int, Int>?> = _metadataSyncProgress.asStateFlow()

    /**
     * 深度解析任务通道（自维护队列）
     *
     * 容量不限，任务不会被丢弃，由后台按顺序消费。
     */
    internal val parseChannel = Channel<Long>(Channel.UNLIMITED)
    /** 分块写入通道：解析结果由后台攒批写库。容量有限以限制内存，满时 send 会挂起形成背压。 */
    internal val updateChannel = Channel<SongEntity>(256)
    /** 正在深度解析的歌曲 id，用于去重 */
    internal val pendingTaskIds = Collections.synchronizedSet(HashSet<Long>())
    /** 失败重试计数（songId -> retryCount） */
    internal val retryMap = ConcurrentHashMap<Long, Int>()
    /** 当前这一批深度解析的总数（用于进度） */
    private val _totalTasks = AtomicInteger(0)
    /** 已完成的解析任务数 */
    internal val _completedTasks = AtomicInteger(0)
    internal val concurrencyLock = Mutex()
    internal val _currentConcurrency = MutableStateFlow(2) // 初始并发数
    val currentConcurrency: StateFlow<Int> = _currentConcurrency.asStateFlow()

    /** 解析循环的退避状态与连续成功次数，循环结束时复位 */
    internal var isBackingOff = false
    internal var successInARow = 0

    private var parsingJob: Job? = null

    /** 元数据版本低于 1，且时长为 0 或 artist 为 未知艺术家/Unknown Artist 时视为需解析 */
    internal fun needsMetadataParsing(entity: SongEntity): Boolean {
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
        // remove is true only for ids still tracked, so repeated notifications or ids never queued
        // do not advance the count.
        if (pendingTaskIds.remove(songId)) {
            _completedTasks.incrementAndGet()
            retryMap.remove(songId)
            val total = _totalTasks.get()
            val completed = _completedTasks.get()
            // Example: total 5 with 5 completed and nothing pending hides progress; 3 completed
            // shows 3 to 5.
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
        if (songIds.isEmpty()) return
        // Counters reset only when no loop is running, so ids added to a running batch extend its
        // total instead of restarting progress.
        if (parsingJob?.isActive != true) {
            pendingTaskIds.clear()
            retryMap.clear()
            _totalTasks.set(0)
            _completedTasks.set(0)
        }
        scope.launch(Dispatchers.IO) {
            val allFromDb = songDao.getAllSongsOnce()
            val byId = allFromDb.associateBy { it.id }
            val withIds = songIds
                .mapNotNull { id -> byId[id]?.takeIf { needsMetadataParsing(it) } }
            // add returns false for an id already claimed, so this both filters duplicates and
            // claims each id in one atomic step.
            val filtered = withIds.filter { pendingTaskIds.add(it.id) }

            if (filtered.isNotEmpty()) {
                _totalTasks.addAndGet(filtered.size)
                filtered.forEach {
                    retryMap.remove(it.id)
                    parseChannel.trySend(it.id)
                }
            }
            // Started after the ids are queued, so a new consumer finds them already waiting.
            if (parsingJob?.isActive != true) startParsingLoop(scope)
        }
    }

    /** 启动并维护深度解析消费者（仅当无活跃 Job 时启动） */
    private fun startParsingLoop(scope: CoroutineScope) {
        parsingJob = scope.launch(Dispatchers.IO) {
            fun updateProgress() {
                val total = _totalTasks.get()
                val completed = _completedTasks.get()
                if (total > 0 && completed >= total && pendingTaskIds.isEmpty()) {
                    _metadataSyncProgress.value = null
                    return
                }
                _metadataSyncProgress.value = completed to total
            }

            val maxConcurrency = SettingsManager.webDavParseConcurrency.value
            // Example: -1 gives 2, 0 gives 1, 4 gives 4.
            val initialConcurrency = if (maxConcurrency == -1) 2 else maxConcurrency.coerceAtLeast(1) // 无限制(-1)时从 2 起步
            concurrencyLock.withLock { _currentConcurrency.value = initialConcurrency }
            val batchWriterJob = launch { runBatchUpdateJob(this@WebDavDataSource) }
            try {
                // Waits for every parse coroutine launched inside before the finally block runs.
                coroutineScope {
                    runParsingLoop(this@WebDavDataSource, maxConcurrency == -1, ::updateProgress)
                }
            } finally {
                // Reset so the next loop starts without leftover backoff or streak state.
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
     * 在 IO 线程从 WebDAV 加载音乐。
     */
    suspend fun loadWebDavMusic(
        onLoading: (Boolean) -> Unit,
        onError: (String) -> Unit = {},
        scope: CoroutineScope
    ) {
        withContext(Dispatchers.IO) {
            loadWebDavMusicWork(onLoading, this@WebDavDataSource, onError, scope)
        }
    }
}
