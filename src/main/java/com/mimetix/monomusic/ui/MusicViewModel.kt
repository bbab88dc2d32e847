/*
 * Holds the state the music screens observe and turns user actions into calls on MusicController
 * and MusicRepository. The init block starts several long-lived collectors. One watches the
 * enabled WebDAV/Subsonic sources, syncs them and then restores the last playback. Another trims
 * and refreshes the current queue whenever the library changes, and two more react to player
 * metadata. Restore and user playback are coordinated through restoreJob, restoreEpoch and
 * userPlaybackTriggered: playSong, playAll and handleExternalUri set the flag, cancel the job and
 * bump the epoch, so a restore already running fails its next epoch check and does nothing more.
 */
package com.mimetix.monomusic.ui

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mimetix.monomusic.data.MusicRepository
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.player.MusicController
import com.mimetix.monomusic.utils.FileCopyUtils
import com.mimetix.monomusic.utils.FormatUtils
import com.mimetix.monomusic.utils.SettingsManager
import com.mimetix.monomusic.utils.UpdateInfo
import com.mimetix.monomusic.utils.UpdateManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Hilt injects the repository and controller. The Application behind getApplication() is used for
 * package info in update checks, and for content reads and file copies in updateSongMetadata.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class MusicViewModel @Inject constructor(
    application: Application,
    private val repository: MusicRepository,
    internal val musicController: MusicController
) : AndroidViewModel(application) {

    /**
     * Starts true. It turns false after the first cached-song count, the first source-sync result
     * or the first library emission, whichever arrives first.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Set to true in several places: when cached songs exist at start, on a sync result, on every
     * library emission, and at the end of every restore path that still holds its epoch. Nothing
     * in this class sets it back to false.
     */
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    /**
     * True from a refreshMusic call until both the local reload and the remote sync started by
     * that call have finished.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * Non-null only after a check returned info whose versionCode is higher than the installed
     * one. clearUpdateInfo resets it.
     */
    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo.asStateFlow()

    // 元数据同步进度
    val metadataSyncProgress = repository.metadataSyncProgress

    // 一次性导航事件：用于“点歌后跳到播放器/音频恢复完成后进入控制页”
    sealed class NavigationEvent {
        data object ToPlayer : NavigationEvent()
        data object RestoreComplete : NavigationEvent()
    }

    /**
     * UNLIMITED capacity means trySend never fails for lack of buffer space. receiveAsFlow hands
     * each event to a single collector rather than broadcasting it.
     */
    private val _navigationEvent = Channel<NavigationEvent>(Channel.UNLIMITED)
    val navigationEvent: Flow<NavigationEvent> = _navigationEvent.receiveAsFlow()

    /**
     * Holds a SystemClock.elapsedRealtime deadline. It is written by suppressPlayerNavigation and
     * read by playSong to decide whether a click may open the player.
     */
    @Volatile
    private var suppressNavigateToPlayerUntil: Long = 0L
    /**
     * Example: a call at elapsed time 1000 with the default 350 sets the deadline to 1350. A
     * playSong at 1200 then starts the song without navigating, while one at 1400 navigates.
     */
    fun suppressPlayerNavigation(durationMs: Long = 350L) {
        suppressNavigateToPlayerUntil = SystemClock.elapsedRealtime() + durationMs
    }

    /**
     * Created with no replay buffer, so a value emitted while nobody collects is not delivered to
     * a later collector.
     */
    private val _pendingWriteRequest = MutableSharedFlow<PendingIntent>()
    val pendingWriteRequest: SharedFlow<PendingIntent> = _pendingWriteRequest.asSharedFlow()

    /**
     * Placeholder shown right after a user click. It is cleared by clearPendingSong, by the first
     * player metadata that has a title, or after playSong's wait for the media id.
     */
    private val _pendingSong = MutableStateFlow<com.mimetix.monomusic.data.Song?>(null)
    val pendingSong: StateFlow<com.mimetix.monomusic.data.Song?> = _pendingSong.asStateFlow()
    
    fun clearPendingSong() {
        _pendingSong.value = null
    }

    /**
     * Builds a library-less Song for a shared or opened file and plays it through playSong. Before
     * that, it does the same restore blocking that playSong does, so an automatic restore cannot
     * replace the shared file.
     */
    fun handleExternalUri(uri: Uri, displayName: String?, mimeType: String?) {
        // 用户意图已明确：取消任何“上次播放状态恢复”导致的控制页跳转
        userPlaybackTriggered.set(true)
        restoreJob?.cancel()
        restoreEpoch.incrementAndGet()
        viewModelScope.launch {
            try {
                // Use a hash of the URI as the song ID
                val uriStr = uri.toString()
                // The Int hash is widened to Long before abs, so even Int.MIN_VALUE becomes
                // positive. Example: a hash of -5 gives id 5.
                val safeId = kotlin.math.abs(uriStr.hashCode().toLong())
                
                // Title drops only the last extension: "a.b.flac" becomes "a.b". Format uses the
                // mime type if given. Otherwise it uses the text after the last dot of the last
                // path segment, or "mp3" when there is no dot or no segment. The album "External
                // Share" is the marker the queue-sync collector uses to keep these songs.
                val externalSong = com.mimetix.monomusic.data.Song(
                    id = safeId,
                    title = displayName?.substringBeforeLast(".") ?: "Unknown Track",
                    artist = "Unknown Artist",
                    album = "External Share",
                    duration = 0, // ExoPlayer will fill this
                    contentUri = uri,
                    path = uri.toString(),
                    format = mimeType
                        ?: uri.lastPathSegment?.substringAfterLast('.', "mp3")
                        ?: "mp3",
                    dateModified = System.currentTimeMillis()
                )
                
                // Play it!
                playSong(externalSong)
            } catch (e: Exception) {
                // Errors are only logged: no song plays and no navigation event is sent.
                android.util.Log.e("MusicViewModel", "Failed to create external song", e)
            }
        }
    }

    /**
     * 获取当前启用的云端源URL列表
     */
    private fun getEnabledSourceUrls(): List<String> {
        // Collects the URLs of enabled WebDAV sources, then enabled Subsonic sources, each group
        // only when its master switch is on. Disabled sources and invalid URLs contribute nothing,
        // so the result can be empty.
        val urls = mutableListOf<String>()
        if (SettingsManager.webDavEnabled.value) {
            SettingsManager.webDavSources.value
                .filter { it.enabled }
                .forEach { source ->
                    var url = source.url
                    // A trailing slash is added before parsing, so the same source written with or
                    // without the slash yields the same string for distinctUntilChanged and for
                    // sync.
                    if (!url.endsWith("/")) {
                        url = "$url/"
                    }
                    // toHttpUrlOrNull returns null for text that is not an http/https URL, and
                    // such sources are skipped silently. The canonical string form is what gets
                    // stored.
                    url.toHttpUrlOrNull()?.toString()?.let { urls.add(it) }
                }
        }
        if (SettingsManager.subsonicEnabled.value) {
            SettingsManager.subsonicSources.value
                .filter { it.enabled }
                .forEach { source ->
                    var url = source.url
                    if (!url.endsWith("/")) {
                        url = "$url/"
                    }
                    url.toHttpUrlOrNull()?.toString()?.let { urls.add(it) }
                }
        }
        return urls
    }

    /**
     * Exposes the controller's queue directly. The queue-sync collector in init reads and rewrites
     * this same list.
     */
    val currentPlaylist: StateFlow<List<Song>> = musicController.currentPlaylist

    // 串行化恢复任务，确保快速切换时只有最后一次生效
    private var restoreJob: Job? = null

    // Epoch：每次由用户触发播放（点歌、播放全部）递增
    // 任何“自动恢复”在关键步骤前检查 epoch，确保用户意图不会被旧恢复覆盖
    private val restoreEpoch = AtomicLong(0L)

    /**
     * In this class it is only ever set to true, so after the first user-triggered play no restore
     * will run again for the life of this ViewModel.
     */
    private val userPlaybackTriggered = AtomicBoolean(false)

    /**
     * Launch order matters only loosely. Each block is an independent coroutine, and
     * isLoading/isInitialized may be set by whichever finishes first.
     */
    init {
        // Load local cache immediately - IO thread but update quickly
        viewModelScope.launch(Dispatchers.IO) {
            // A non-empty cache marks the screen initialized at once. An empty cache only stops
            // the loading indicator and leaves initialization to the sync or library collectors.
            val count = repository.getSongCount()
            if (count > 0) {
                withContext(Dispatchers.Main) {
                    _isLoading.value = false
                    _isInitialized.value = true
                }
            } else {
                 withContext(Dispatchers.Main) {
                    _isLoading.value = false
                 }
            }
        }

        // Automatically sync when sources change
        viewModelScope.launch {
            // The lambda ignores the four values and recomputes the URL list from SettingsManager.
            // distinctUntilChanged then suppresses emissions when a toggle does not change the
            // resulting list.
            combine(
                SettingsManager.webDavEnabled, SettingsManager.webDavSources,
                SettingsManager.subsonicEnabled, SettingsManager.subsonicSources
            ) { _, _, _, _ ->
                getEnabledSourceUrls()
            }
            .distinctUntilChanged()
            .flatMapLatest { urls ->
                flow<Result<List<String>>> {
                    // Sorting makes the same set of sources produce the same list for the sync
                    // call and for the emitted result.
                    val sorted = urls.sorted()
                    // With no enabled sources only local data is there, and the restore starts from
                    // it. The first success is emitted before syncing so the
                    // UI and restore can start from local data.
                    if (sorted.isNotEmpty()) {
                        // This early success lets restore start from local data without waiting
                        // for the network.
                        emit(Result.success(sorted))
                        // A successful sync emits again, so restore is requested a second time
                        // with the synced songs. Restore cancels the earlier job and takes a new
                        // epoch, and it does nothing if a queue already exists by then.
                        repository.syncRemoteMusic(sorted)
                            .onSuccess { emit(Result.success(sorted)) }
                            .onFailure { emit(Result.failure(it)) }
                    } else {
                        emit(Result.success(sorted))
                    }
                }
            }
            .collect { result ->
                if (result.isSuccess) {
                    // Every success, the pre-sync one and the post-sync one, leads to a restore
                    // attempt.
                    _isLoading.value = false
                    _isInitialized.value = true
                    restoreLastPlaybackStateInternal()
                } else if (_isLoading.value) {
                    // A sync failure is acted on only while still loading. Otherwise it is ignored
                    // and the earlier success remains.
                    _isLoading.value = false
                    _isInitialized.value = true
                    restoreLastPlaybackStateInternal()
                }
            }
        }

        // 曲库变化时同步当前播放队列：移除已不可用的歌曲，刷新已更新的歌曲
        viewModelScope.launch {
            // Second collector with the same source trigger. flatMapLatest cancels the previous
            // library flow whenever the source list changes, so only the newest sources' songs are
            // compared.
            combine(
                SettingsManager.webDavEnabled, SettingsManager.webDavSources,
                SettingsManager.subsonicEnabled, SettingsManager.subsonicSources
            ) { _, _, _, _ ->
                getEnabledSourceUrls()
            }
            .distinctUntilChanged()
            // The sort option is read once per source change, so a later sort change needs a new
            // list of sources.
            .flatMapLatest { urls -> repository.getAvailableSongsFlow(urls, SettingsManager.getSortOption()) }
            .collect { availableSongs ->
                // Always mark as initialized
                _isInitialized.value = true
                if (_isLoading.value) {
                    _isLoading.value = false
                }

                // The diff is computed on the main thread, where queue edits run too, so no edit can
                // land between reading the queue here and writing it back below.
                val result = run {
                    // An empty queue needs no reconciliation, so null is returned and nothing is
                    // written.
                    val current = musicController.currentPlaylist.value
                    if (current.isEmpty()) return@run null

                    // Opened or shared files (handleExternalUri) are never in the library; they stay.
                    val availableIds = availableSongs.map { it.id }.toSet() + current.filter { it.album == "External Share" }.map { it.id }
                    // IDs are passed as strings because the controller addresses media items by
                    // the song id's string form, as preSelectMediaId does elsewhere.
                    val toRemove = current.filter { it.id !in availableIds }.map { it.id.toString() }
                    val candidates = current.filter { it.id in availableIds }
                    val songMap = availableSongs.associateBy { it.id }
                    var hasUpdates = false
                    val updated = candidates.map { song ->
                        val fresh = songMap[song.id]
                        // Relies on Song equality: any field differing from the library copy
                        // counts as an update. Songs missing from songMap, such as shared files,
                        // are kept as they are.
                        if (fresh != null && fresh != song) {
                            hasUpdates = true
                            fresh
                        } else {
                            song
                        }
                    }
                    // Null when no song changed, so setPlaylist is skipped and the player is not
                    // reset just for removals.
                    val newList = if (hasUpdates) updated else null
                    SyncResult(toRemove, newList)
                }

                result?.let { sync ->
                    if (sync.toRemoveIds.isNotEmpty()) {
                        // Removals run first. When updates exist, setPlaylist then receives a list
                        // that already excludes the removed ids.
                        musicController.removeMediaItemsByIds(sync.toRemoveIds)
                    }
                    sync.updatedList?.let { updated ->
                        musicController.setPlaylist(updated)
                    }
                }
            }
        }

        // Runs once per ViewModel. Unlike manualCheckUpdate it shows nothing when no update is
        // found.
        checkUpdateInternal()

        // 播放器元数据到达后，清除占位歌曲
        viewModelScope.launch {
            // Any metadata that has a title means the player has loaded an item, so the
            // placeholder is no longer needed.
            musicController.currentMediaMetadata.collect { metadata ->
                if (metadata.title != null && _pendingSong.value != null) {
                    _pendingSong.value = null
                }
            }
        }

        // 远程歌曲：用播放器读到的元数据补全曲库信息
        viewModelScope.launch {
            musicController.currentMediaMetadata.collect { metadata ->
                val mediaId = musicController.currentMediaId.value ?: return@collect
                val songId = mediaId.toLongOrNull() ?: return@collect

                val song = repository.getSongById(songId) ?: return@collect
                // Skips local songs and any remote song whose metadataVersion is not 0, so only
                // remote songs still at version 0 are enriched.
                if (!song.isRemote || song.metadataVersion != 0) return@collect

                val remoteTitle = metadata.title?.toString()
                val remoteArtist = metadata.artist?.toString()
                val remoteAlbum = metadata.albumTitle?.toString()
                val duration = musicController.duration.value

                // The colour is generated from the player's title and artist, falling back to the
                // stored ones when the player has none.
                val newColor = FormatUtils.generateColor(
                    remoteTitle ?: song.title,
                    remoteArtist ?: song.artist
                )

                // Passes the controller's current duration along with the player-read text fields.
                // The remaining arguments are passed as null.
                repository.updateRemoteBaseMetadata(
                    songId,
                    remoteTitle,
                    remoteArtist,
                    remoteAlbum,
                    duration,
                    null,
                    newColor,
                    null,
                    null
                )
            }
        }
    }

    // 用于标记排序模式，实现切歌动画开关
    var isExploreListAnimated = false
    var isLibraryListAnimated = false

    /**
     * 统一的恢复入口：
     * 1) 只在关键点使用 restoreEpoch 做“可取消校验”
     * 2) 整个恢复过程串行化（restoreJob），避免并发竞态
     */
    private fun restoreLastPlaybackStateInternal() {
        // 用户已触发播放：永不做“上次播放恢复”
        if (userPlaybackTriggered.get()) return

        // 取消正在进行的恢复（快速切换只认最后一次）
        restoreJob?.cancel()
        // A new epoch is taken on every attempt. Any later restore or user play increments it, and
        // that makes each check against myEpoch below fail.
        val myEpoch = restoreEpoch.incrementAndGet()

        restoreJob = viewModelScope.launch {
            // 等待控制器就绪
            musicController.isInitialized.first { it }
            // Waiting for the controller can take a while, so the epoch is checked again once it
            // is ready.
            if (restoreEpoch.get() != myEpoch) return@launch

            // Read before any further checks. -1 for lastId and 0 for lastPos mean nothing was
            // saved.
            val lastId = SettingsManager.lastSongId.value
            val lastPos = SettingsManager.lastPosition.value

            // 若已经有播放项：不做恢复
            if (musicController.mediaItemCount.value > 0) {
                // An existing queue, for example one rebuilt by the media session, wins over the
                // saved state.
                return@launch
            }
            if (restoreEpoch.get() != myEpoch) return@launch

            // Blocking repository reads run on IO. seekTo calls switch back to Main explicitly.
            withContext(Dispatchers.IO) {
                // 恢复前再检查一次：用户可能在恢复开始后立即点歌
                if (restoreEpoch.get() != myEpoch) return@withContext

                // 记录是否之前有状态需要恢复（用于更新 isInitialized）
                val hadPendingRestore = (lastId != -1L || lastPos > 0L)

                // 若已经有歌在播：说明用户已经手动播放，恢复动作全部让路
                if (musicController.mediaItemCount.value > 0) {
                    // Restore yields to an existing queue. It still signals completion if there
                    // was saved state, so the UI waiting on RestoreComplete moves on.
                    if (hadPendingRestore && restoreEpoch.get() == myEpoch) {
                        _isInitialized.value = true
                        _navigationEvent.trySend(NavigationEvent.RestoreComplete)
                    }
                    return@withContext
                }
                // 强制刷新缓存，确保 getSongsByIds 能查到新同步的远程歌曲
                val currentSongs = repository.getSongs(forceRefresh = true)
                // getSongs with forceRefresh can be slow, so the epoch is checked again before any
                // result is used.
                if (restoreEpoch.get() != myEpoch) return@withContext

                // 如果没有普通歌曲，也检查广播歌曲是否可以恢复
                if (currentSongs.isEmpty()) {
                    // With an empty library, the saved song is looked up alone and played as a
                    // one-item queue.
                    if (lastId != -1L) {
                        val song = repository.getSongById(lastId)
                        if (song != null) {
                            playRestored(listOf(song), 0, lastPos)
                            if (lastId != -1L) musicController.preSelectMediaId(lastId.toString())
                            musicController.ensureProgressCorrect(lastPos, 600L, mediaItemId = song.id.toString())
                            if (restoreEpoch.get() == myEpoch) {
                                _isInitialized.value = true
                                _navigationEvent.trySend(NavigationEvent.RestoreComplete)
                            }
                            return@withContext
                        }
                        // 尝试用 providerUri(i=) 解析广播歌曲
                        if (lastId >= 0x1000000000000000L) {
                            // Only ids at or above this constant are tried with
                            // resolveBroadcastSong.
                            val broadcastSong = musicController.resolveBroadcastSong(lastId)
                            if (broadcastSong != null) {
                                playRestored(listOf(broadcastSong), 0, lastPos)
                                musicController.preSelectMediaId(lastId.toString())
                                musicController.ensureProgressCorrect(lastPos, 600L, mediaItemId = lastId.toString())
                                if (restoreEpoch.get() == myEpoch) {
                                    _isInitialized.value = true
                                    _navigationEvent.trySend(NavigationEvent.RestoreComplete)
                                }
                                return@withContext
                            }
                        }
                    }
                    // When no song can be found, only the position is restored on whatever the
                    // player holds. Completion is still signalled, so the UI never waits forever.
                    if (lastPos > 0L) {
                        withContext(Dispatchers.Main) { musicController.seekTo(lastPos) }
                        if (restoreEpoch.get() == myEpoch) {
                            _isInitialized.value = true
                            _navigationEvent.trySend(NavigationEvent.RestoreComplete)
                        }
                        return@withContext
                    }
                    if (restoreEpoch.get() == myEpoch) {
                        _isInitialized.value = true
                        _navigationEvent.trySend(NavigationEvent.RestoreComplete)
                    }
                    return@withContext
                }

                // Normal case: the saved song is in the library, so the whole library becomes the
                // queue with that song selected. Example: lastId at index 7 gives
                // playRestored(allSongs, 7, lastPos).
                if (lastId != -1L) {
                    val index = withContext(Dispatchers.IO) {
                        currentSongs.indexOfFirst { it.id == lastId }
                    }

                    if (index != -1) {
                        // 恢复歌单 + 指定歌曲
                        playRestored(currentSongs, index, lastPos)
                        musicController.preSelectMediaId(lastId.toString())
                        musicController.ensureProgressCorrect(lastPos, 600L, mediaItemId = lastId.toString())
                        if (restoreEpoch.get() == myEpoch) {
                            _isInitialized.value = true
                            _navigationEvent.trySend(NavigationEvent.RestoreComplete)
                        }
                        return@withContext
                    }
                }

                // SongId 找不到，尝试用 MediaItem ID 恢复（广播歌曲的 mediaItemId 存储在 lastMediaItemId）
                val lastMediaItemId = SettingsManager.lastMediaItemId.value
                // No saved media item id either, so the only options left are resolving the id as
                // a broadcast song or seeking.
                if (lastMediaItemId.isNullOrEmpty()) {
                    // 也没有 lastMediaItemId，尝试用 lastId 解析广播歌曲
                    if (lastId >= 0x1000000000000000L) {
                        val broadcastSong = musicController.resolveBroadcastSong(lastId)
                        if (broadcastSong != null) {
                            playRestored(listOf(broadcastSong), 0, lastPos)
                            musicController.preSelectMediaId(lastId.toString())
                            musicController.ensureProgressCorrect(lastPos, 600L, mediaItemId = lastId.toString())
                            if (restoreEpoch.get() == myEpoch) {
                                _isInitialized.value = true
                                _navigationEvent.trySend(NavigationEvent.RestoreComplete)
                            }
                            return@withContext
                        }
                    }
                    // 完全找不到，只恢复进度
                    if (lastPos > 0L) {
                        withContext(Dispatchers.Main) { musicController.seekTo(lastPos) }
                    }
                    if (restoreEpoch.get() == myEpoch) {
                        _isInitialized.value = true
                        _navigationEvent.trySend(NavigationEvent.RestoreComplete)
                    }
                    return@withContext
                }

                // With a saved media item id, broadcast resolution is tried first with lastId.
                // Only if it fails is the library searched for a song whose id string equals
                // lastMediaItemId.
                val broadcastSong = musicController.resolveBroadcastSong(lastId)
                if (broadcastSong != null) {
                    playRestored(listOf(broadcastSong), 0, lastPos)
                    musicController.preSelectMediaId(lastId.toString())
                    // 用 mediaItemId 确认恢复目标，防止快速切歌时覆盖用户操作
                    musicController.ensureProgressCorrect(lastPos, 600L, mediaItemId = lastId.toString())
                    if (restoreEpoch.get() == myEpoch) {
                        _isInitialized.value = true
                        _navigationEvent.trySend(NavigationEvent.RestoreComplete)
                    }
                    return@withContext
                }

                val mediaItemSong = currentSongs.find { it.id.toString() == lastMediaItemId }
                if (mediaItemSong != null) {
                    // preSelectMediaId is not called in this path. ensureProgressCorrect alone
                    // ties the position to the matched item's id.
                    playRestored(currentSongs, currentSongs.indexOf(mediaItemSong), lastPos)
                    musicController.ensureProgressCorrect(lastPos, 600L, mediaItemId = mediaItemSong.id.toString())
                    if (restoreEpoch.get() == myEpoch) {
                        _isInitialized.value = true
                        _navigationEvent.trySend(NavigationEvent.RestoreComplete)
                    }
                    return@withContext
                }

                // 无可恢复：只恢复进度（不要自动播放第一首）
                if (lastPos > 0L) {
                    // Seek only. The comment above means the first library song is never started
                    // as a fallback.
                    withContext(Dispatchers.Main) { musicController.seekTo(lastPos) }
                }
                if (restoreEpoch.get() == myEpoch) {
                    _isInitialized.value = true
                    _navigationEvent.trySend(NavigationEvent.RestoreComplete)
                }
            }
        }
    }

    /**
     * Starts the restored queue at startPosition, playing only when auto play is on.
     */
    private fun playRestored(songs: List<Song>, index: Int, startPosition: Long) {
        // Both branches receive the same queue, index and position. The setting only decides
        // whether playback starts.
        if (SettingsManager.autoPlayEnabled.value) {
            musicController.setPlaylistAndPlay(songs, index, startPosition)
        } else {
            musicController.preparePlaylistWithoutPlaying(songs, index, startPosition)
        }
    }

    /**
     * Remote sync and local reload run concurrently. The finally block waits for the remote part
     * even if the local reload throws, so isRefreshing is cleared only after both have ended.
     */
    fun refreshMusic(isManual: Boolean = false) {
        // A refresh already in progress makes repeat calls no-ops unless isManual is true. Manual
        // calls can overlap.
        if (_isRefreshing.value && !isManual) return
        _isRefreshing.value = true
        viewModelScope.launch {
            val sourceLoad = async {
                val urls = getEnabledSourceUrls()
                if (urls.isNotEmpty()) {
                    // The Result is folded with empty handlers, so sync errors never reach the
                    // caller or the UI.
                    repository.syncRemoteMusic(urls).fold(
                        onSuccess = {
                            // 专注模式：无需预缓存，ExoPlayer SimpleCache 自动处理
                        },
                        onFailure = {
                            // 同步失败时忽略
                        }
                    )
                }
            }
            try {
                // 本地音乐重新加载
                repository.loadLocalMusic { }
            } finally {
                sourceLoad.await()
                _isRefreshing.value = false
            }
        }
    }

    /**
     * Any exception from checkUpdate or getPackageInfo is not caught here, unlike in
     * manualCheckUpdate.
     */
    private fun checkUpdateInternal() {
        viewModelScope.launch {
            val info = UpdateManager.checkUpdate(getApplication())
            val currentVersion = getApplication<Application>().packageManager
                .getPackageInfo(getApplication<Application>().packageName, 0).versionCode
            if (info != null && info.versionCode > currentVersion) {
                _updateInfo.value = info
            }
        }
    }

    /**
     * Reports exactly one outcome. It sets updateInfo for a newer version, calls onNoUpdate for
     * the same or an older version, and calls onError when info is null or an exception is thrown.
     */
    fun manualCheckUpdate(onNoUpdate: () -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            try {
                val info = UpdateManager.checkUpdate(getApplication())
                val currentVersion = getApplication<Application>().packageManager
                    .getPackageInfo(getApplication<Application>().packageName, 0).versionCode
                if (info != null) {
                    if (info.versionCode > currentVersion) {
                        _updateInfo.value = info
                        // 正常情况下 UI 会监听 _updateInfo 并弹窗
                    } else {
                        onNoUpdate()
                    }
                } else {
                    onError("无法连接到更新服务器，请检查网络")
                }
            } catch (e: Exception) {
                onError("检查更新出错: ${e.localizedMessage}")
            }
        }
    }

    fun clearUpdateInfo() {
        _updateInfo.value = null
    }

    /**
     * Cancelling the job alone is not enough, because a restore may already be inside withContext.
     * Bumping the epoch makes its remaining checks fail. isUserClick = false (e.g. a pick in the
     * queue) starts the song inside the given queue without opening the player.
     */
    fun playSong(song: Song, customQueue: List<Song>? = null, isUserClick: Boolean = true) {
        // 用户已触发播放：删除/取消启动阶段任何潜在的"恢复上次控制页"逻辑
        userPlaybackTriggered.set(true)
        // The flag, the cancel and the epoch bump all happen synchronously before any launch, so
        // they take effect even if the coroutine below has not started yet.
        restoreJob?.cancel()
        // 关键：用户点歌必须“压过”任何还在做的自动恢复（包括 MediaSession 迟到的快照/回调）
        restoreEpoch.incrementAndGet()

        val nowElapsed = SystemClock.elapsedRealtime()
        // Navigation needs both a user click and an expired suppression deadline. When it is
        // allowed, a one-song placeholder queue starts at once and is replaced once the full queue
        // is built.
        val allowNavigate = isUserClick && (nowElapsed >= suppressNavigateToPlayerUntil)
        if (allowNavigate) {
            // 1) 记录 pendingSong，供 Dock/专辑封面立即显示
            _pendingSong.value = song
            // 2) 立即启动一个"单项播放"占位，确保后续 MediaSession 的迟到回调无法覆盖
            // 注意：这里必须在 launch 之前设置，因为 launch 是异步的且我们要立即阻断后续的恢复逻辑
            musicController.setPlaylistAndPlay(listOf(song), 0)
            // 3) 立即粘住歌曲身份，防止 uri + index=0 生成假 mediaId
            musicController.preSelectMediaId(song.id.toString())
            // 4) 浅层导航：只导航一次
            _navigationEvent.trySend(NavigationEvent.ToPlayer)
        }

        // Builds the real queue. It uses customQueue minus blacklisted songs if one is given,
        // otherwise the controller's current queue.
        viewModelScope.launch {
            // 准备要播放的列表 (使用传入的列表或当前显示的列表)
            // Blacklisted songs are filtered only from a custom queue, not from the current one.
            val currentList = customQueue?.filter { !it.isBlacklisted } ?: musicController.currentPlaylist.value
            
            // 统一检索：不再进行磁盘预索引（委托 ExoPlayer SimpleCache）
            val resolvedSong = withContext(Dispatchers.IO) {
                if (song.id.toString() == song.path) {
                    // 所有播放请求均交给 MusicController
                    // - 命中缓存应走 local/content
                    // - 未命中才走 remote 建立 SimpleCache（边播边存）
                    song
                } else {
                    // 本地/云端文件，直接使用
                    song
                }
            }
            
            // If the clicked song is not in the chosen list, it plays alone. That includes a
            // blacklisted start song that was filtered out of customQueue.
            val index = currentList.indexOfFirst { it.id == song.id }
            if (index != -1) {
                // 如果是刚才点的那一首，用 resolvedSong 替换它
                val finalPlaylist = currentList.toMutableList()
                finalPlaylist[index] = resolvedSong
                // 点播“已缓存歌曲”时：优先等待唤醒回调，避免快速点击过程中状态栏/锁屏进度瞬间“掉线”
                val needAwakeWait = (resolvedSong.id.toString() != resolvedSong.path) &&
                        (pendingSong.value?.id == song.id)
                // needAwakeWait holds only for songs whose id string differs from their path while
                // the placeholder is still this song. The switch to Main keeps player and
                // notification calls on one thread.
                withContext(Dispatchers.Main) {
                    // After navigation the placeholder queue is replaced entirely. Without
                    // navigation the existing player state is updated and seeked to the index,
                    // with autoplay on.
                    if (allowNavigate) {
                        // 主线程构建 MediaItem 并 setPlaylistAndPlay：避免从 IO 线程无序触发 Player/Notification
                        musicController.setPlaylistAndPlay(finalPlaylist, index)
                    } else {
                        musicController.updatePlaylistAndSeek(finalPlaylist, index, autoPlay = true)
                    }
                }
                // Waits up to 2500 ms for the controller's current id to match the song, then
                // drops the placeholder whether or not it matched.
                if (needAwakeWait) {
                    musicController.awaitUntil({ it == resolvedSong.id.toString() }, timeoutMs = 2500L)
                    _pendingSong.value = null
                }
            } else {
                // 如果在列表中找不到，则作为一首新歌播放
                withContext(Dispatchers.Main) {
                    musicController.setPlaylistAndPlay(listOf(resolvedSong), 0)
                }
            }
        }
    }

    /**
     * Follows the same blocking order as playSong. It does not navigate and always starts at index
     * 0.
     */
    fun playAll(shuffle: Boolean = false, songs: List<Song>? = null) {
        // 用户点击“播放全部/读取全部”后，同样应立即锁定主控/播放器，阻断任何过期的恢复回调
        userPlaybackTriggered.set(true)
        restoreJob?.cancel()
        restoreEpoch.incrementAndGet()
        viewModelScope.launch {
            // With no list given, the repository's songs are loaded on IO. An empty result ends
            // the call without touching the player.
            var list = songs ?: withContext(Dispatchers.IO) {
                repository.getSongs()
            }

            if (list.isEmpty()) return@launch

            // 主线程确认一次播放
            withContext(Dispatchers.Main) {
                // The list itself is shuffled and shuffle mode is turned on, so the player starts
                // at a random song rather than the library's first.
                if (shuffle) {
                    musicController.setShuffleMode(true)
                    list = list.shuffled()
                } else {
                    musicController.setShuffleMode(false)
                }
                musicController.setPlaylistAndPlay(list, 0)
            }
        }
    }

    /**
     * Plays songs as the queue, starting at startSong (or the first song). An empty list only
     * shows a hint.
     */
    fun playLikedSongs(songs: List<Song>, context: Context, startSong: Song? = null) {
        // The Context is used only to show the empty-list hint. Otherwise this defaults the start
        // song to the first song and delegates.
        if (songs.isEmpty()) {
            Toast.makeText(context, "暂无可播放的歌曲", Toast.LENGTH_SHORT).show()
            return
        }
        playLikedSongs(songs, startSong ?: songs.first())
    }

    fun playLikedSongs(songs: List<Song>, startSong: Song) {
        // Routes through playSong with songs as customQueue, so blacklisted songs are removed and
        // a user click that may navigate is assumed.
        playSong(startSong, songs)
    }

    fun addSongsToQueue(songs: List<Song>) {
        musicController.addSongsToQueue(songs)
    }

    fun addToQueue(song: Song) {
        musicController.addToQueue(song)
    }

    /** 将多首歌标记为「下一首播放」，插到当前曲之后 */
    fun playSongsNext(songs: List<Song>) {
        musicController.playSongsNext(songs)
    }

    fun playSongNext(song: Song) {
        musicController.playSongNext(song)
    }

    /**
     * Runs on IO. The cover is copied into app storage and a lyrics file is read into text before
     * a single repository update that uses the final values.
     */
    fun updateSongMetadata(song: Song, title: String?, artist: String?, album: String?, coverUri: String?, lyrics: String?, lyricsUri: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            val app = getApplication<Application>()
            var finalCoverUri = coverUri
            
            // 自动持久化封面
            if (coverUri != null && !coverUri.startsWith("file:///data/user/0/")) { // 避免重复复制内部文件
                // Any other cover URI is copied to "covers/cover_<song id>.jpg", so each song has
                // one cover file name. A URI already under the internal data prefix is stored
                // unchanged.
                finalCoverUri = FileCopyUtils.copyFileToInternal(
                    app, 
                    Uri.parse(coverUri), 
                    "covers", 
                    "cover_${song.id}.jpg"
                )
            }
            
            // If lyricsUri is provided, read it and use that as the lyrics content.
            // Do not store the URI in the database's lyrics column.
            var finalLyrics = lyrics
            // The file's text replaces the lyrics argument. If opening or reading fails, or the
            // stream is null, the passed lyrics are kept.
            if (lyricsUri != null) {
                try {
                    app.contentResolver.openInputStream(Uri.parse(lyricsUri))?.use { stream ->
                        finalLyrics = stream.bufferedReader().readText()
                    }
                } catch (e: Exception) {
                    // 读取失败时保留传入的歌词
                }
            }
            
            repository.updateSongMetadata(song, title, artist, album, finalCoverUri, finalLyrics)
        }
    }

    /**
     * Result of one queue reconciliation. toRemoveIds are media-id strings, and updatedList is
     * null when no song needed refreshing.
     */
    private data class SyncResult(
        val toRemoveIds: List<String>,
        val updatedList: List<Song>?
    )
}
