/*
 * Resolves the current song by merging the controller's media id and metadata, a manually tapped
 * id, the playlist and a persisted last-song id into one flow; the database copy, duration and
 * media effects are all derived from it. The init block starts four collectors: one clears the
 * manual selection, one drives colours and lyrics, one records last-played time and one pushes
 * speed and pitch to the controller. Most effect setters write SettingsManager first and then the
 * controller. Speed and pitch setters only write settings and rely on the init collector to apply
 * them.
 */
package com.mimetix.monomusic.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.mimetix.monomusic.data.MusicRepository
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.player.EqInfo
import com.mimetix.monomusic.player.MusicController
import com.mimetix.monomusic.ui.state.MediaEffectDelegate
import com.mimetix.monomusic.ui.state.PlaybackDelegate
import com.mimetix.monomusic.utils.SettingsManager
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class PlayerViewModel @Inject constructor(
    application: Application,
    private val repository: MusicRepository,
    private val musicController: MusicController
) : AndroidViewModel(application) {

    // --- Playback State Delegates ---
    val currentPlaylist = musicController.currentPlaylist
    
    // 手动选择的 ID（点击列表时立即设置）
    private val _manualSelectionId = MutableStateFlow<Long?>(null)

    /**
     * The id is chosen in this order: controller id, then manual id, then the persisted id only
     * while the playlist is empty. For example, a null controller id with manual id 42 gives "42",
     * and with no manual id and an empty playlist a persisted 7 gives "7". A persisted value of -1
     * counts as none. lastSongId is read as a snapshot whenever one of the four inputs emits; it
     * is not itself an input, so its changes alone never re-run this block.
     */
    val currentSong = combine(
        musicController.currentMediaId,
        musicController.currentMediaMetadata,
        currentPlaylist,
        _manualSelectionId
    ) { controllerId, metadata, playlist, manualId ->
        val persistedId = SettingsManager.lastSongId.value.takeIf { it != -1L }
        
        // 核心逻辑：
        // 1. 优先使用 Controller 提供的 mediaId
        // 2. 如果 mediaId 为空，则退化使用 manualId（即刚点击的歌）
        // 3. 若仍无结果且播放列表为空（正在初始化），则使用持久化的 persistedId 进行占位显示
        val mediaId = controllerId 
            ?: manualId?.toString() 
            ?: if (playlist.isEmpty()) persistedId?.toString() else null
        
        // No id gives a null song, which is also the initial stateIn value.
        if (mediaId == null) return@combine null
        
        // 尝试从播放列表缓存中找歌
        val fallbackSong = playlist.find { it.id.toString() == mediaId }
        // Ids are compared as strings because the controller id arrives as a string while Song.id
        // is a Long.
        if (fallbackSong != null) {
            // 1. 如果 metadataVersion == 0 且 Controller 已给出 mediaId，则使用最新的动态元数据覆盖。
            // 2. 否则直接使用播放列表中的数据（即 fallbackSong）。
            if (fallbackSong.metadataVersion == 0 && controllerId != null) {
                // Each controller metadata field overrides the playlist value only when it is
                // non-null; a missing title, for instance, keeps fallbackSong.title.
                fallbackSong.copy(
                    title = metadata.title?.toString() ?: fallbackSong.title,
                    artist = metadata.artist?.toString() ?: fallbackSong.artist,
                    album = metadata.albumTitle?.toString() ?: fallbackSong.album,
                    albumArtUri = metadata.artworkUri ?: fallbackSong.albumArtUri
                )
            } else {
                fallbackSong
            }
        } else {
            // 在当前播放列表中没找到，去数据库找一次
            val songId = mediaId.toLongOrNull() ?: -1L
            // A non-numeric id becomes -1 before the lookup. When the database has no row and the
            // controller did report the id, a placeholder Song is built from metadata. Otherwise
            // the result is null.
            repository.getSongById(songId) ?: if (controllerId != null) Song(
                id = songId,
                title = metadata.title?.toString() ?: "加载中...",
                artist = metadata.artist?.toString() ?: "",
                album = metadata.albumTitle?.toString() ?: "",
                duration = 0L,
                contentUri = Uri.EMPTY,
                albumArtUri = metadata.artworkUri,
                path = "",
                dateModified = 0L,
                size = 0L,
                format = "mp3"
            ) else null
        }
    }.distinctUntilChanged { old, new ->
        old?.id == new?.id && 
        old?.title == new?.title && 
        old?.albumArtUri == new?.albumArtUri &&
        old?.metadataVersion == new?.metadataVersion // 额外比对版本号，确保元数据更新后能触发 UI 更新
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * These are the values the media-effect collector compares. artUri comes from the base song,
     * not the database copy.
     */
    private data class DataSnapshot(
        val song: Song?,
        val artUri: android.net.Uri?,
        val theme: SettingsManager.ThemeMode,
        val follow: Boolean
    )

    val isPlaying = musicController.isPlaying
    val playWhenReady = musicController.playWhenReady
    val currentPosition = musicController.currentPosition
    /**
     * A controller duration of zero or less, for example before the item is prepared, falls back
     * to the song's own duration. A ctrlDur of 0 with song.duration 215000 yields 215000, and with
     * no song it yields 0.
     */
    val duration = combine(musicController.duration, currentSong) { ctrlDur, song ->
        if (ctrlDur <= 0L) song?.duration ?: 0L else ctrlDur
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    val repeatMode = musicController.repeatMode
    val shuffleModeEnabled = musicController.shuffleModeEnabled
    val visualizerFrequences = musicController.visualizerFrequences
    val sleepTimerRemaining = musicController.sleepTimerRemaining 

    // --- Data & Database Delegates ---
    // 监听数据库中的歌曲状态，并在持久化变化（如收藏/偏好修改）时主动刷新
    val currentSongDbState = currentSong
        .filterNotNull()
        .map { it.id }
        .distinctUntilChanged()
        .flatMapLatest { repository.getSongFlowById(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // --- Media Effects Delegate ---
    private val mediaEffectDelegate = MediaEffectDelegate(application, viewModelScope, repository)
    
    // 直接从效果代理获取状态
    val themeColorFlow           = mediaEffectDelegate.themeColorFlow
    val surfaceColor        = mediaEffectDelegate.surfaceColor
    val playerSurfaceColor = mediaEffectDelegate.playerSurfaceColor
    val isCoverLight        = mediaEffectDelegate.isCoverLight
    val isSidebarAreaLight   = mediaEffectDelegate.isSidebarAreaLight
    val themeColors         = mediaEffectDelegate.themeColors
    val lyrics              = mediaEffectDelegate.lyrics

    // --- EQ State ---
    private val _eqInfo = MutableStateFlow<EqInfo?>(null)
    /**
     * Stays null until a refreshEqInfo callback delivers a value.
     */
    val eqInfo: StateFlow<EqInfo?> = _eqInfo
    fun refreshEqInfo() {
        // The result arrives through the callback, whenever the controller invokes it, rather than
        // as a return value.
        musicController.requestEqInfo { info -> _eqInfo.value = info }
    }
    fun setEqEnabled(enabled: Boolean) {
        SettingsManager.setEqEnabled(enabled)
        musicController.setEqEnabled(enabled)
    }
    fun setEqPreset(preset: Int) {
        SettingsManager.setEqPreset(preset)
        musicController.setEqPreset(preset)
    }
    fun setEqBands(levels: List<Int>) {
        // Manual band edits first mark the preset as -1, so the stored preset no longer claims a
        // named preset for these levels.
        SettingsManager.setEqPreset(-1) // 手动调整后标记为自定义
        SettingsManager.setEqBands(levels)
        musicController.setEqBands(levels.toIntArray())
    }
    /**
     * Only the controller is reset here, not SettingsManager; refreshEqInfo is called afterwards
     * so eqInfo shows the post-reset values.
     */
    fun resetEq() {
        musicController.resetEq()
        refreshEqInfo()
    }

    /**
     * These are exposed straight from SettingsManager; the init collector turns their changes into
     * controller calls.
     */
    val eqEnabled = SettingsManager.eqEnabled
    val playbackSpeed = SettingsManager.playbackSpeed
    val playbackPitch = SettingsManager.playbackPitch
    val pitchLocked = SettingsManager.pitchLocked
    
    /**
     * This only persists the value. The combine in init forwards it to the controller.
     */
    fun setPlaybackSpeed(speed: Float) {
        SettingsManager.setPlaybackSpeed(speed)
    }
    
    fun setPlaybackPitch(pitch: Float) {
        SettingsManager.setPlaybackPitch(pitch)
    }

    fun setPitchLocked(locked: Boolean) {
        SettingsManager.setPitchLocked(locked)
    }
    
    /**
     * Unlike speed and pitch, bass boost and virtualizer settings are applied to the controller
     * immediately after being persisted.
     */
    fun setBassBoostEnabled(enabled: Boolean) {
        SettingsManager.setBassBoostEnabled(enabled)
        musicController.setBassBoostEnabled(enabled)
    }

    fun setBassBoostStrength(strength: Int) {
        SettingsManager.setBassBoostStrength(strength)
        musicController.setBassBoostStrength(strength)
    }

    fun setVirtualizerEnabled(enabled: Boolean) {
        SettingsManager.setVirtualizerEnabled(enabled)
        musicController.setVirtualizerEnabled(enabled)
    }

    fun setVirtualizerStrength(strength: Int) {
        SettingsManager.setVirtualizerStrength(strength)
        musicController.setVirtualizerStrength(strength)
    }

    // --- Playback Interaction Delegate ---
    private val playbackDelegate = PlaybackDelegate(
        application = application,
        scope = viewModelScope,
        musicController = musicController,
        repository = repository,
        getCurrentSong = { currentSong.value },
        onAllSongsUpdate = { }
    )

    /**
     * Property initializers above run before this block, so both delegates and all derived flows
     * already exist when these collectors start.
     */
    init {
        // 当播放器确认切换到新歌曲后，清除手动选择状态
        viewModelScope.launch {
            // Once the controller reports the manually chosen id, the manual id is cleared and
            // currentSong resolves through controllerId instead. The comparison uses strings
            // because the two ids have different types.
            musicController.currentMediaId.collect { id ->
                if (id != null && id.toString() == _manualSelectionId.value?.toString()) {
                    _manualSelectionId.value = null
                }
            }
        }

        // 统一响应 媒体效果（主色调、歌词、切换模式）的变化
        // 使用 collectLatest 确保快速切换歌曲时，旧任务会被自动取消
        viewModelScope.launch {
            // The database copy wins when both ids match or when either side is null. If base has
            // id 5 but db still holds id 4 from the previous lookup, base is used until the
            // database flow catches up.
            combine(
                currentSong,
                currentSongDbState,
                SettingsManager.themeMode,
                SettingsManager.playerFollowTheme
            ) { base, db, mode, follow ->
                val finalSong = if (base == null || db == null || base.id == db.id) db ?: base else base
                DataSnapshot(finalSong, base?.albumArtUri, mode, follow)
            }
            .filter { it.song != null }
            // 只要 ID、URI 或主题设置变了就重新触发提取; a new lyric offset or metadata version reloads the lyrics
            .distinctUntilChanged { old, new -> 
                old.song?.id == new.song?.id && 
                old.song?.lyricOffset == new.song?.lyricOffset &&
                old.song?.metadataVersion == new.song?.metadataVersion &&
                old.artUri == new.artUri &&
                old.theme == new.theme &&
                old.follow == new.follow
            }
            .collectLatest { data ->
                val song = data.song
                // collectLatest cancels an unfinished updateMediaEffects when a new snapshot
                // passes the filter; the null check only narrows the type, since the filter
                // already removed null songs.
                if (song != null) {
                    mediaEffectDelegate.updateMediaEffects(song, data.theme, data.follow) { }
                }
            }
        }

        // 更新最后播放时间，仅当歌曲切换时
        viewModelScope.launch {
            // Last-played time is written once per distinct id; metadata changes to the same song
            // do not write it again.
            currentSong
                .filterNotNull()
                .map { it.id }
                .distinctUntilChanged()
                .collect { songId ->
                    repository.updateLastPlayedTime(songId, System.currentTimeMillis())
                }
        }

        // 监听变速和变调设置并应用到播放器
        viewModelScope.launch {
            // A locked pitch forces 1.0, so speed 1.5 with pitch 0.8 and the lock on sends (1.5,
            // 1.0). distinctUntilChanged on the pair skips repeated identical calls.
            combine(
                SettingsManager.playbackSpeed,
                SettingsManager.playbackPitch,
                SettingsManager.pitchLocked
            ) { speed, pitch, locked ->
                speed to (if (locked) 1.0f else pitch)
            }.distinctUntilChanged().collect { (speed, pitch) ->
                musicController.setPlaybackParameters(speed, pitch)
            }
        }
    }

    /**
     * The manual id is set before the delegate call so currentSong can show the tapped song before
     * the controller reports its media id.
     */
    fun playSong(song: Song, playlist: List<Song>) {
        _manualSelectionId.value = song.id
        playbackDelegate.playSong(song, playlist) { }
    }

    fun skipToIndex(index: Int) {
        musicController.skipToIndex(index)
    }

    // 核心播放控制入口
    fun togglePlay()         = playbackDelegate.togglePlay(currentSong.value) { /* Already reactive via combine */ }
    fun playNext()           = playbackDelegate.playNext()
    fun playPrevious()       = playbackDelegate.playPrevious()
    fun seekTo(pos: Long)    = playbackDelegate.seekTo(pos)
    fun cyclePlayMode()      = playbackDelegate.cyclePlayMode()
    fun setSleepTimer(min: Int) = playbackDelegate.setSleepTimer(min)
    fun cancelSleepTimer()   = playbackDelegate.cancelSleepTimer()
    /**
     * These three queue operations go straight to the controller, bypassing PlaybackDelegate.
     */
    fun playSongNext(song: Song) = musicController.playSongNext(song)
    fun moveSongToQueueTop(song: Song) = musicController.moveSongToQueueTop(song.id)
    fun clearQueueKeepCurrent() = musicController.clearQueueKeepCurrent()

    // --- User Interaction ---
    fun toggleFavorite() {
        // The database state is used because isFavorite is read from there; the call does nothing
        // when no database row is loaded.
        val song = currentSongDbState.value ?: return
        toggleFavorite(song)
    }

    fun toggleFavorite(song: Song) {
        viewModelScope.launch {
            // The new value negates the flag on the given snapshot; currentSongDbState picks up
            // the change through the repository flow.
            repository.updateFavoriteStatus(song.id, !song.isFavorite)
        }
    }

    fun updateLyricOffset(offset: Long) {
        val song = currentSongDbState.value ?: return
        viewModelScope.launch {
            // The stored offset reaches currentSongDbState, and because lyricOffset is part of the
            // media-effect comparison in init, that collector reloads the lyrics.
            repository.updateLyricOffset(song.id, offset)
        }
    }

}
