/*
 * Keeps the app's user settings in one private SharedPreferences file and exposes each one as a
 * read-only StateFlow backed by a private MutableStateFlow. init must run first: it opens the
 * file, loads each stored value with a fallback default, and repairs some of them. The repairs are
 * the EQ band count, the repeat mode and unknown enum names. It also derives the visualizer flag
 * from the classic sub-view and the WebDAV and Subsonic master flags from their source lists. Most
 * setters publish the new value to the flow and then persist it with apply(). Remote sources are
 * stored as a JSON array whose elements are each source's own JSON string.
 */
package com.mimetix.monomusic.utils

import android.content.Context
import android.content.SharedPreferences
import com.mimetix.monomusic.data.SortOption
import com.mimetix.monomusic.player.PcmBitDepth
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import org.json.JSONArray
import kotlin.math.roundToInt

/**
 * A process-wide singleton; prefs is lateinit, so calling any setter or getSortOption before init
 * throws UninitializedPropertyAccessException.
 */
object SettingsManager {
    /**
     * Name of the preferences file; changing it, or any key below, makes init fall back to
     * defaults for values saved under the old name.
     */
    private const val PREFS_NAME = "monomusic_settings"
    private const val KEY_SCAN_FILTER = "scan_filter"
    private const val KEY_FADE_ENABLED = "fade_enabled"
    private const val KEY_BLUR_INTENSITY = "blur_intensity"
    private const val KEY_EXCLUDED_FOLDERS = "excluded_folders"
    private const val KEY_LAST_SONG_ID = "last_song_id"
    private const val KEY_LAST_POSITION = "last_position"
    private const val KEY_LAST_MEDIA_ITEM_ID = "last_media_item_id"
    private const val KEY_ACCENT_COLOR = "accent_color"
    private const val KEY_VISUALIZER_ENABLED = "visualizer_enabled"
    private const val KEY_PLAYER_LAYOUT = "player_layout"
    private const val KEY_RECOMMENDATION_COUNT = "recommendation_count"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_AUTO_PLAY = "auto_play"
    private const val KEY_START_IN_PLAYER = "start_in_player"
    private const val KEY_IMMERSIVE_STATUS_BAR = "immersive_status_bar"
    private const val KEY_PLAYER_FOLLOW_THEME = "player_follow_theme"
    private const val KEY_COVER_BREATHING = "cover_breathing"
    private const val KEY_WEBDAV_ENABLED = "webdav_enabled"
    private const val KEY_SUBSONIC_ENABLED = "subsonic_enabled"
    private const val KEY_CACHE_LIMIT = "cache_limit"
    private const val KEY_IMMERSIVE_SIDE_MODE = "immersive_side_mode"
    private const val KEY_EXPLORE_RECOMMEND_STYLE = "explore_recommend_style"
    /**
     * Holds a JSON array of strings, each produced by WebDavSource.toJson and read back with
     * WebDavSource.fromJson.
     */
    private const val KEY_WEBDAV_SOURCES = "webdav_sources_json"
    /**
     * Same layout as the WebDAV key, using SubsonicSource.toJson and SubsonicSource.fromJson.
     */
    private const val KEY_SUBSONIC_SOURCES = "subsonic_sources_json"
    private const val KEY_CLASSIC_SUB_VIEW = "classic_sub_view" // 主界面切换选项
    private const val KEY_LYRICS_ALIGNMENT = "lyrics_alignment"
    private const val KEY_MINI_LYRICS_FONT_SIZE = "mini_lyrics_font_size"
    private const val KEY_AUTO_CACHE = "auto_cache"
    private const val KEY_EQ_ENABLED = "eq_enabled"
    private const val KEY_EQ_PRESET = "eq_preset"
    private const val KEY_EQ_BANDS = "eq_bands"
    private const val KEY_PLAYBACK_SPEED = "playback_speed"
    private const val KEY_PLAYBACK_PITCH = "playback_pitch"
    private const val KEY_PITCH_LOCKED = "pitch_locked"
    private const val KEY_BASS_BOOST_ENABLED = "bass_boost_enabled"
    private const val KEY_BASS_BOOST_STRENGTH = "bass_boost_strength"
    private const val KEY_VIRTUALIZER_ENABLED = "virtualizer_enabled"
    private const val KEY_VIRTUALIZER_STRENGTH = "virtualizer_strength"
    private const val KEY_PLAYBACK_REPEAT_MODE = "playback_repeat_mode"
    private const val KEY_PLAYBACK_SHUFFLE_MODE_ENABLED = "playback_shuffle_mode_enabled"
    private const val KEY_MIN_SCAN_DURATION = "min_scan_duration"
    private const val KEY_MIN_SCAN_SIZE = "min_scan_size"
    private const val KEY_SORT_OPTION = "sort_option"
    private const val KEY_WEBDAV_SCAN_DEPTH = "webdav_scan_depth"
    private const val KEY_WEBDAV_PARSE_CONCURRENCY = "webdav_parse_concurrency"
    /**
     * Default target length for normalizeEqBands; stored or supplied band lists of any other
     * length are resampled to this many entries.
     */
    private const val EQ_BAND_COUNT = 10

    /**
     * Persisted by enum name; a stored name that no longer matches a constant makes init fall back
     * to CLASSIC.
     */
    enum class PlayerLayout {
        CLASSIC,
        IMMERSIVE
    }

    /**
     * Persisted by name; a missing or unknown name loads as CENTER.
     */
    enum class LyricsAlignment { LEFT, CENTER }

    /**
     * Persisted by name; a missing or unknown name loads as SYSTEM.
     */
    enum class ThemeMode {
        SYSTEM,
        LIGHT,
        DARK
    }

    // 经典播放界面的三种副视图
    enum class ClassicSubView {
        OFF,        // 经典模式（无侧边）
        VISUALIZER, // 频谱模式
        LYRICS      // 歌词模式
    }

    /**
     * Persisted by name; a missing or unknown name loads as ALBUM.
     */
    enum class ImmersiveSideMode {
        ALBUM, // 显示同专辑歌曲列表
        LYRICS // 显示同步歌词
    }

    /**
     * Persisted by name; a missing or unknown name loads as CAROUSEL.
     */
    enum class RecommendStyle {
        STACK,    // 堆叠样式
        CAROUSEL  // 封面流样式
    }

    /**
     * Assigned only in init; every read or write of stored settings goes through this instance.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Stored as the PcmBitDepth constant name, so renaming a constant resets the saved choice to
     * AUTO on the next init.
     */
    private const val KEY_DSD_OUTPUT_BIT_DEPTH = "dsd_output_bit_depth"
    private val _dsdOutputBitDepth = MutableStateFlow(PcmBitDepth.AUTO)
    val dsdOutputBitDepth: StateFlow<PcmBitDepth> = _dsdOutputBitDepth.asStateFlow()

    /**
     * Each initial value below is what observers see before init runs; init then overwrites it
     * with the stored value or its own default.
     */
    private val _scanFilterEnabled = MutableStateFlow(true)
    val scanFilterEnabled: StateFlow<Boolean> = _scanFilterEnabled.asStateFlow()

    private val _fadeEnabled = MutableStateFlow(true)
    val fadeEnabled: StateFlow<Boolean> = _fadeEnabled.asStateFlow()

    // 自动续播开关，默认开启
    private val _autoPlayEnabled = MutableStateFlow(true)
    val autoPlayEnabled: StateFlow<Boolean> = _autoPlayEnabled.asStateFlow()

    private val _startInPlayer = MutableStateFlow(true)
    val startInPlayer: StateFlow<Boolean> = _startInPlayer.asStateFlow()

    private val _immersiveStatusBar = MutableStateFlow(true)
    val immersiveStatusBar: StateFlow<Boolean> = _immersiveStatusBar.asStateFlow()

    /**
     * Kept within 0..1 both when loaded and when set, so a stored 1.5 is published as 1.0.
     */
    private val _blurIntensity = MutableStateFlow(0.7f)
    val blurIntensity: StateFlow<Float> = _blurIntensity.asStateFlow()

    /**
     * Replaced with a fresh set on each change rather than mutated, because StateFlow only emits
     * when the new value differs by equality.
     */
    private val _excludedFolders = MutableStateFlow<Set<String>>(emptySet())
    val excludedFolders: StateFlow<Set<String>> = _excludedFolders.asStateFlow()

    /**
     * -1 is the value used when no song id has been saved yet.
     */
    private val _lastSongId = MutableStateFlow(-1L)
    val lastSongId: StateFlow<Long> = _lastSongId.asStateFlow()

    private val _lastPosition = MutableStateFlow(0L)
    val lastPosition: StateFlow<Long> = _lastPosition.asStateFlow()

    // Media item id of the last played item, for items whose id is not a song id.
    private val _lastMediaItemId = MutableStateFlow<String?>(null)
    val lastMediaItemId: StateFlow<String?> = _lastMediaItemId.asStateFlow()

    /**
     * The hex literal does not fit in Int, so toInt() keeps its 32 bits as a negative Int; this is
     * an ARGB value with full alpha.
     */
    private val _accentColor = MutableStateFlow(0xFF2ECC71.toInt())
    val accentColor: StateFlow<Int> = _accentColor.asStateFlow()

    private val _visualizerEnabled = MutableStateFlow(true)
    val visualizerEnabled: StateFlow<Boolean> = _visualizerEnabled.asStateFlow()

    private val _playerLayout = MutableStateFlow(PlayerLayout.CLASSIC)
    val playerLayout: StateFlow<PlayerLayout> = _playerLayout.asStateFlow()

    /**
     * Not range-checked here or in setRecommendationCount; consumers get whatever was stored.
     */
    private val _recommendationCount = MutableStateFlow(5)
    val recommendationCount: StateFlow<Int> = _recommendationCount.asStateFlow()

    private val _themeMode = MutableStateFlow(ThemeMode.SYSTEM)
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    private val _playerFollowTheme = MutableStateFlow(false)
    val playerFollowTheme: StateFlow<Boolean> = _playerFollowTheme.asStateFlow()

    private val _webDavEnabled = MutableStateFlow(false)
    val webDavEnabled: StateFlow<Boolean> = _webDavEnabled.asStateFlow()

    private val _subsonicEnabled = MutableStateFlow(false)
    val subsonicEnabled: StateFlow<Boolean> = _subsonicEnabled.asStateFlow()

    private val _cacheLimit = MutableStateFlow(2000L)
    val cacheLimit: StateFlow<Long> = _cacheLimit.asStateFlow()

    private val _immersiveSideMode = MutableStateFlow(ImmersiveSideMode.ALBUM)
    val immersiveSideMode: StateFlow<ImmersiveSideMode> = _immersiveSideMode.asStateFlow()

    private val _exploreRecommendStyle = MutableStateFlow(RecommendStyle.CAROUSEL)
    val exploreRecommendStyle: StateFlow<RecommendStyle> = _exploreRecommendStyle.asStateFlow()

    private val _coverBreathing = MutableStateFlow(true)
    val coverBreathing: StateFlow<Boolean> = _coverBreathing.asStateFlow()

    private val _webDavScanDepth = MutableStateFlow(3)
    val webDavScanDepth: StateFlow<Int> = _webDavScanDepth.asStateFlow()

    /**
     * Defaults to -1; setWebDavParseConcurrency stores any Int unchanged.
     */
    private val _webDavParseConcurrency = MutableStateFlow(-1)
    val webDavParseConcurrency: StateFlow<Int> = _webDavParseConcurrency.asStateFlow()

    private val _webDavSources = MutableStateFlow<List<WebDavSource>>(emptyList())
    val webDavSources: StateFlow<List<WebDavSource>> = _webDavSources.asStateFlow()

    private val _subsonicSources = MutableStateFlow<List<SubsonicSource>>(emptyList())
    val subsonicSources: StateFlow<List<SubsonicSource>> = _subsonicSources.asStateFlow()

    /**
     * Drives _visualizerEnabled: in init and in setClassicSubView the visualizer is on only when
     * this is VISUALIZER.
     */
    private val _classicSubView = MutableStateFlow(ClassicSubView.VISUALIZER)
    val classicSubView: StateFlow<ClassicSubView> = _classicSubView.asStateFlow()

    private val _lyricsAlignment = MutableStateFlow(LyricsAlignment.CENTER)
    val lyricsAlignment: StateFlow<LyricsAlignment> = _lyricsAlignment.asStateFlow()

    private val _miniLyricsFontSize = MutableStateFlow(16.0f)
    val miniLyricsFontSize: StateFlow<Float> = _miniLyricsFontSize.asStateFlow()

    private val _autoCacheEnabled = MutableStateFlow(false)
    val autoCacheEnabled: StateFlow<Boolean> = _autoCacheEnabled.asStateFlow()

    private val _eqEnabled = MutableStateFlow(false)
    val eqEnabled: StateFlow<Boolean> = _eqEnabled.asStateFlow()

    private val _eqPreset = MutableStateFlow(-1)
    val eqPreset: StateFlow<Int> = _eqPreset.asStateFlow()

    /**
     * Empty only until init runs; init replaces it with EQ_BAND_COUNT entries, all zero when
     * nothing valid is stored.
     */
    private val _eqBands = MutableStateFlow<List<Int>>(emptyList())
    val eqBands: StateFlow<List<Int>> = _eqBands.asStateFlow()

    private val _playbackSpeed = MutableStateFlow(1.0f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    private val _playbackPitch = MutableStateFlow(1.0f)
    val playbackPitch: StateFlow<Float> = _playbackPitch.asStateFlow()

    private val _pitchLocked = MutableStateFlow(true)
    val pitchLocked: StateFlow<Boolean> = _pitchLocked.asStateFlow()

    private val _bassBoostEnabled = MutableStateFlow(false)
    val bassBoostEnabled: StateFlow<Boolean> = _bassBoostEnabled.asStateFlow()

    private val _bassBoostStrength = MutableStateFlow(0)
    val bassBoostStrength: StateFlow<Int> = _bassBoostStrength.asStateFlow()

    private val _virtualizerEnabled = MutableStateFlow(false)
    val virtualizerEnabled: StateFlow<Boolean> = _virtualizerEnabled.asStateFlow()

    private val _virtualizerStrength = MutableStateFlow(0)
    val virtualizerStrength: StateFlow<Int> = _virtualizerStrength.asStateFlow()

    // 循环模式：0、1、2 为有效值，0 表示关闭
    private val _playbackRepeatMode = MutableStateFlow(0)
    val playbackRepeatMode: StateFlow<Int> = _playbackRepeatMode.asStateFlow()

    private val _playbackShuffleModeEnabled = MutableStateFlow(false)
    val playbackShuffleModeEnabled: StateFlow<Boolean> = _playbackShuffleModeEnabled.asStateFlow()

    /**
     * Default 30_000 ms, which is 30 seconds, matching the durationMs parameter of the setter.
     */
    private val _minScanDuration = MutableStateFlow(30_000L)
    val minScanDuration: StateFlow<Long> = _minScanDuration.asStateFlow()

    /**
     * Default 1024 × 1024 = 1,048,576 bytes.
     */
    private val _minScanSize = MutableStateFlow(1024L * 1024L)
    val minScanSize: StateFlow<Long> = _minScanSize.asStateFlow()

    /**
     * Both list types are RemoteSource subtypes, so combine emits a merged list whenever either
     * StateFlow changes. sortedBy is stable, so sources with equal names keep WebDAV entries ahead
     * of Subsonic ones. This is a cold flow and does no work until collected.
     */
    val allRemoteSources: Flow<List<RemoteSource>> = combine(_webDavSources, _subsonicSources) { web, sub ->
        (web + sub).sortedBy { it.name }
    }

    /**
     * Must be called before any other member that touches prefs; calling it again reloads all
     * values from disk. Order inside matters: _visualizerEnabled is read and then overwritten from
     * the classic sub-view. The WebDAV and Subsonic flags are read before their source lists,
     * which may correct them.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _scanFilterEnabled.value = prefs.getBoolean(KEY_SCAN_FILTER, true)
        _fadeEnabled.value = prefs.getBoolean(KEY_FADE_ENABLED, true)
        _blurIntensity.value = prefs.getFloat(KEY_BLUR_INTENSITY, 0.7f).coerceIn(0f, 1f)
        // getStringSet is declared nullable, hence the fallback; the returned set is never mutated
        // here, since add and remove copy it first.
        _excludedFolders.value = prefs.getStringSet(KEY_EXCLUDED_FOLDERS, emptySet()) ?: emptySet()
        _lastSongId.value = prefs.getLong(KEY_LAST_SONG_ID, -1L)
        _lastPosition.value = prefs.getLong(KEY_LAST_POSITION, 0L)
        _lastMediaItemId.value = prefs.getString(KEY_LAST_MEDIA_ITEM_ID, null)
        _accentColor.value = prefs.getInt(KEY_ACCENT_COLOR, 0xFF2ECC71.toInt())
        // Provisional only: it is replaced further down once the classic sub-view is loaded.
        _visualizerEnabled.value = prefs.getBoolean(KEY_VISUALIZER_ENABLED, true)
        _autoPlayEnabled.value = prefs.getBoolean(KEY_AUTO_PLAY, true)
        _startInPlayer.value = prefs.getBoolean(KEY_START_IN_PLAYER, true)
        _immersiveStatusBar.value = prefs.getBoolean(KEY_IMMERSIVE_STATUS_BAR, true)
        _recommendationCount.value = prefs.getInt(KEY_RECOMMENDATION_COUNT, 5)
        _playerFollowTheme.value = prefs.getBoolean(KEY_PLAYER_FOLLOW_THEME, false)
        _coverBreathing.value = prefs.getBoolean(KEY_COVER_BREATHING, true)
        // May be overridden by loadWebDavSources so it matches whether any stored source is
        // enabled.
        _webDavEnabled.value = prefs.getBoolean(KEY_WEBDAV_ENABLED, false)
        _subsonicEnabled.value = prefs.getBoolean(KEY_SUBSONIC_ENABLED, false)
        _cacheLimit.value = prefs.getLong(KEY_CACHE_LIMIT, 2000L)
        _webDavScanDepth.value = prefs.getInt(KEY_WEBDAV_SCAN_DEPTH, 3)
        _webDavParseConcurrency.value = prefs.getInt(KEY_WEBDAV_PARSE_CONCURRENCY, -1)
        _eqEnabled.value = prefs.getBoolean(KEY_EQ_ENABLED, false)
        _eqPreset.value = prefs.getInt(KEY_EQ_PRESET, -1)
        // Missing or malformed JSON parses to an empty list, which normalizes to ten zeros and is
        // written back as a ten-element array, so the next init reads it unchanged.
        val storedEqBands = parseEqBands(prefs.getString(KEY_EQ_BANDS, null))
        val normalizedEqBands = normalizeEqBands(storedEqBands)
        _eqBands.value = normalizedEqBands
        // List equality is structural, so the write-back happens only when resampling or filling
        // actually changed the contents.
        if (normalizedEqBands != storedEqBands) {
            prefs.edit().putString(KEY_EQ_BANDS, encodeEqBands(normalizedEqBands)).apply()
        }
        _playbackSpeed.value = prefs.getFloat(KEY_PLAYBACK_SPEED, 1.0f)
        _playbackPitch.value = prefs.getFloat(KEY_PLAYBACK_PITCH, 1.0f)
        _pitchLocked.value = prefs.getBoolean(KEY_PITCH_LOCKED, true)
        _bassBoostEnabled.value = prefs.getBoolean(KEY_BASS_BOOST_ENABLED, false)
        _bassBoostStrength.value = prefs.getInt(KEY_BASS_BOOST_STRENGTH, 0)
        _virtualizerEnabled.value = prefs.getBoolean(KEY_VIRTUALIZER_ENABLED, false)
        _virtualizerStrength.value = prefs.getInt(KEY_VIRTUALIZER_STRENGTH, 0)
        val repeatMode = prefs.getInt(KEY_PLAYBACK_REPEAT_MODE, 0)
        // Only 0, 1 and 2 are kept; a stored 5 loads as 0 and the corrected value is saved back.
        val normalizedRepeatMode = when (repeatMode) {
            0,
            1,
            2 -> repeatMode
            else -> 0
        }
        _playbackRepeatMode.value = normalizedRepeatMode
        if (repeatMode != normalizedRepeatMode) {
            prefs.edit().putInt(KEY_PLAYBACK_REPEAT_MODE, normalizedRepeatMode).apply()
        }
        _playbackShuffleModeEnabled.value = prefs.getBoolean(KEY_PLAYBACK_SHUFFLE_MODE_ENABLED, false)
        // 读取扫描阈值
        _minScanDuration.value = prefs.getLong(KEY_MIN_SCAN_DURATION, 30_000L)
        _minScanSize.value = prefs.getLong(KEY_MIN_SCAN_SIZE, 1024L * 1024L)

        // 加载三态 SubView，并同步频谱开关
        val savedView = prefs.getString(KEY_CLASSIC_SUB_VIEW, ClassicSubView.VISUALIZER.name)
        // If the stored string is null, !! throws inside the try, so the catch still yields
        // VISUALIZER, as it does for an unknown name.
        _classicSubView.value = try { ClassicSubView.valueOf(savedView!!) } catch(e: Exception) { ClassicSubView.VISUALIZER }
        // Ties the visualizer flag to the sub-view, e.g. a stored LYRICS sub-view turns the
        // visualizer off even if KEY_VISUALIZER_ENABLED held true.
        _visualizerEnabled.value = _classicSubView.value == ClassicSubView.VISUALIZER // 确保后台频谱引擎随之工作

        val savedAlignment = prefs.getString(KEY_LYRICS_ALIGNMENT, LyricsAlignment.CENTER.name)
        _lyricsAlignment.value = try { LyricsAlignment.valueOf(savedAlignment!!) } catch(e: Exception) { LyricsAlignment.CENTER }
        _miniLyricsFontSize.value = prefs.getFloat(KEY_MINI_LYRICS_FONT_SIZE, 16.0f)
        _autoCacheEnabled.value = prefs.getBoolean(KEY_AUTO_CACHE, false)

        // Runs after the master flags are read so each loader can align its flag with the sources
        // it finds.
        loadWebDavSources()
        loadSubsonicSources()

        val savedMode = prefs.getString(KEY_IMMERSIVE_SIDE_MODE, ImmersiveSideMode.ALBUM.name)
        _immersiveSideMode.value = try { ImmersiveSideMode.valueOf(savedMode ?: ImmersiveSideMode.ALBUM.name) } catch(e: Exception) { ImmersiveSideMode.ALBUM }

        val savedStyle = prefs.getString(KEY_EXPLORE_RECOMMEND_STYLE, RecommendStyle.CAROUSEL.name)
        _exploreRecommendStyle.value = try { RecommendStyle.valueOf(savedStyle ?: RecommendStyle.CAROUSEL.name) } catch(e: Exception) { RecommendStyle.CAROUSEL }

        val savedLayout = prefs.getString(KEY_PLAYER_LAYOUT, PlayerLayout.CLASSIC.name)
        _playerLayout.value = try { PlayerLayout.valueOf(savedLayout ?: PlayerLayout.CLASSIC.name) } catch(e: Exception) { PlayerLayout.CLASSIC }

        val savedTheme = prefs.getString(KEY_THEME_MODE, ThemeMode.SYSTEM.name)
        _themeMode.value = try { ThemeMode.valueOf(savedTheme ?: ThemeMode.SYSTEM.name) } catch(e: Exception) { ThemeMode.SYSTEM }

        val savedDepth = prefs.getString(KEY_DSD_OUTPUT_BIT_DEPTH, PcmBitDepth.AUTO.name)
        _dsdOutputBitDepth.value = try {
            PcmBitDepth.valueOf(savedDepth ?: PcmBitDepth.AUTO.name)
        } catch (_: Exception) {
            PcmBitDepth.AUTO
        }
    }


    /**
     * Decodes a JSON array of band levels. Null or blank input and unparsable JSON both give an
     * empty list. optInt maps an entry that cannot be read as a number to 0, so "[3,\"x\",5]"
     * becomes [3, 0, 5].
     */
    private fun parseEqBands(raw: String?): List<Int> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            List(arr.length()) { index -> arr.optInt(index, 0) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Inverse of parseEqBands, producing e.g. "[1,2,3]" for [1, 2, 3].
     */
    private fun encodeEqBands(bands: List<Int>): String {
        val arr = JSONArray()
        bands.forEach { arr.put(it) }
        return arr.toString()
    }

    /**
     * Resamples a band list to targetSize entries by linear interpolation across the original
     * bands, rounding each result with roundToInt. Example: [0, 6, 12] to 5 entries maps target i
     * to source position i/2, giving [0, 3, 6, 9, 12]. Shrinking a list samples interpolated
     * points rather than averaging neighbours.
     */
    fun normalizeEqBands(levels: List<Int>, targetSize: Int = EQ_BAND_COUNT): List<Int> {
        if (targetSize <= 0) return emptyList()
        if (levels.isEmpty()) return List(targetSize) { 0 }
        // The list passed in is returned as is when it already has the target length.
        if (levels.size == targetSize) return levels
        // A single level is copied to every band, e.g. [4] becomes ten 4s.
        if (levels.size == 1) return List(targetSize) { levels[0] }

        // 在原有频段之间线性插值到目标数量
        val sourceMax = levels.size - 1
        return List(targetSize) { targetIndex ->
            val sourcePosition = targetIndex.toFloat() / (targetSize - 1).coerceAtLeast(1) * sourceMax
            // Clamping guards against float rounding pushing the last position just past
            // sourceMax.
            val lower = sourcePosition.toInt().coerceIn(0, sourceMax)
            // At the last target the upper index equals the lower one, so the fraction contributes
            // nothing and the final source level is kept exactly.
            val upper = (lower + 1).coerceAtMost(sourceMax)
            val fraction = sourcePosition - lower
            val lowerValue = levels[lower]
            (lowerValue + ((levels[upper] - lowerValue) * fraction)).roundToInt()
        }
    }

    /**
     * Like most setters, this publishes to the flow first and persists with apply(), which updates
     * the in-memory prefs at once and writes to disk in the background.
     */
    fun setDsdOutputBitDepth(bitDepth: PcmBitDepth) {
        _dsdOutputBitDepth.value = bitDepth
        prefs.edit().putString(KEY_DSD_OUTPUT_BIT_DEPTH, bitDepth.name).apply()
    }

    fun setWebDavEnabled(enabled: Boolean) {
        _webDavEnabled.value = enabled
        prefs.edit().putBoolean(KEY_WEBDAV_ENABLED, enabled).apply()
    }

    fun setSubsonicEnabled(enabled: Boolean) {
        _subsonicEnabled.value = enabled
        prefs.edit().putBoolean(KEY_SUBSONIC_ENABLED, enabled).apply()
    }

    fun setThemeMode(mode: ThemeMode) {
        _themeMode.value = mode
        prefs.edit().putString(KEY_THEME_MODE, mode.name).apply()
    }

    /**
     * No bounds check; any Int, including negatives, is stored and published.
     */
    fun setRecommendationCount(count: Int) {
        _recommendationCount.value = count
        prefs.edit().putInt(KEY_RECOMMENDATION_COUNT, count).apply()
    }

    fun setPlayerLayout(layout: PlayerLayout) {
        _playerLayout.value = layout
        prefs.edit().putString(KEY_PLAYER_LAYOUT, layout.name).apply()
    }

    fun setScanFilter(enabled: Boolean) {
        _scanFilterEnabled.value = enabled
        prefs.edit().putBoolean(KEY_SCAN_FILTER, enabled).apply()
    }

    // 保存自动续播状态
    fun setAutoPlayEnabled(enabled: Boolean) {
        _autoPlayEnabled.value = enabled
        prefs.edit().putBoolean(KEY_AUTO_PLAY, enabled).apply()
    }

    fun setStartInPlayer(enabled: Boolean) {
        _startInPlayer.value = enabled
        prefs.edit().putBoolean(KEY_START_IN_PLAYER, enabled).apply()
    }

    fun setImmersiveStatusBar(enabled: Boolean) {
        _immersiveStatusBar.value = enabled
        prefs.edit().putBoolean(KEY_IMMERSIVE_STATUS_BAR, enabled).apply()
    }

    fun setPlayerFollowTheme(enabled: Boolean) {
        _playerFollowTheme.value = enabled
        prefs.edit().putBoolean(KEY_PLAYER_FOLLOW_THEME, enabled).apply()
    }

    fun setFadeEnabled(enabled: Boolean) {
        _fadeEnabled.value = enabled
        prefs.edit().putBoolean(KEY_FADE_ENABLED, enabled).apply()
    }

    /**
     * Clamps before both publishing and saving, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
     */
    fun setBlurIntensity(intensity: Float) {
        val safeIntensity = intensity.coerceIn(0f, 1f)
        _blurIntensity.value = safeIntensity
        prefs.edit().putFloat(KEY_BLUR_INTENSITY, safeIntensity).apply()
    }

    fun setEqEnabled(enabled: Boolean) {
        _eqEnabled.value = enabled
        prefs.edit().putBoolean(KEY_EQ_ENABLED, enabled).apply()
    }

    fun setEqPreset(preset: Int) {
        _eqPreset.value = preset
        prefs.edit().putInt(KEY_EQ_PRESET, preset).apply()
    }

    /**
     * Incoming levels are resampled to EQ_BAND_COUNT before storing, e.g. a 5-band list is
     * stretched to 10 interpolated bands.
     */
    fun setEqBands(levels: List<Int>) {
        val normalized = normalizeEqBands(levels)
        _eqBands.value = normalized
        prefs.edit().putString(KEY_EQ_BANDS, encodeEqBands(normalized)).apply()
    }

    fun setPlaybackSpeed(speed: Float) {
        _playbackSpeed.value = speed
        prefs.edit().putFloat(KEY_PLAYBACK_SPEED, speed).apply()
    }

    fun setPlaybackPitch(pitch: Float) {
        _playbackPitch.value = pitch
        prefs.edit().putFloat(KEY_PLAYBACK_PITCH, pitch).apply()
    }

    fun setPitchLocked(locked: Boolean) {
        _pitchLocked.value = locked
        prefs.edit().putBoolean(KEY_PITCH_LOCKED, locked).apply()
    }

    fun setBassBoostEnabled(enabled: Boolean) {
        _bassBoostEnabled.value = enabled
        prefs.edit().putBoolean(KEY_BASS_BOOST_ENABLED, enabled).apply()
    }

    fun setBassBoostStrength(strength: Int) {
        _bassBoostStrength.value = strength
        prefs.edit().putInt(KEY_BASS_BOOST_STRENGTH, strength).apply()
    }

    fun setVirtualizerEnabled(enabled: Boolean) {
        _virtualizerEnabled.value = enabled
        prefs.edit().putBoolean(KEY_VIRTUALIZER_ENABLED, enabled).apply()
    }

    fun setVirtualizerStrength(strength: Int) {
        _virtualizerStrength.value = strength
        prefs.edit().putInt(KEY_VIRTUALIZER_STRENGTH, strength).apply()
    }

    /**
     * Applies the same 0/1/2 rule as init, so mode 3 is saved as 0.
     */
    fun setPlaybackRepeatMode(mode: Int) {
        val normalizedMode = when (mode) {
            0,
            1,
            2 -> mode
            else -> 0
        }
        _playbackRepeatMode.value = normalizedMode
        prefs.edit().putInt(KEY_PLAYBACK_REPEAT_MODE, normalizedMode).apply()
    }

    fun setPlaybackShuffleModeEnabled(enabled: Boolean) {
        _playbackShuffleModeEnabled.value = enabled
        prefs.edit().putBoolean(KEY_PLAYBACK_SHUFFLE_MODE_ENABLED, enabled).apply()
    }
    // 扫描阈值的修改方法
    fun setMinScanDuration(durationMs: Long) {
        _minScanDuration.value = durationMs
        prefs.edit().putLong(KEY_MIN_SCAN_DURATION, durationMs).apply()
    }

    fun setMinScanSize(sizeBytes: Long) {
        _minScanSize.value = sizeBytes
        prefs.edit().putLong(KEY_MIN_SCAN_SIZE, sizeBytes).apply()
    }

    /**
     * Copies the current set, so neither the published value nor the set from getStringSet is
     * mutated; flow and prefs are touched only when the path was not already present.
     */
    fun addExcludedFolder(path: String) {
        val current = _excludedFolders.value.toMutableSet()
        if (current.add(path)) {
            _excludedFolders.value = current
            prefs.edit().putStringSet(KEY_EXCLUDED_FOLDERS, current).apply()
        }
    }

    /**
     * A path that is not in the set leaves the flow and the stored value untouched.
     */
    fun removeExcludedFolder(path: String) {
        val current = _excludedFolders.value.toMutableSet()
        if (current.remove(path)) {
            _excludedFolders.value = current
            prefs.edit().putStringSet(KEY_EXCLUDED_FOLDERS, current).apply()
        }
    }

    /**
     * Both values go through one editor, so the song id and position are committed together.
     */
    fun saveLastPlaybackState(songId: Long, position: Long) {
        _lastSongId.value = songId
        _lastPosition.value = position
        prefs.edit()
            .putLong(KEY_LAST_SONG_ID, songId)
            .putLong(KEY_LAST_POSITION, position)
            .apply()
    }

    /**
     * A null id makes putString remove the key, which init then reads back as null.
     */
    fun setLastMediaItemId(mediaItemId: String?) {
        _lastMediaItemId.value = mediaItemId
        prefs.edit().putString(KEY_LAST_MEDIA_ITEM_ID, mediaItemId).apply()
    }

    fun setAccentColor(color: Int) {
        _accentColor.value = color
        prefs.edit().putInt(KEY_ACCENT_COLOR, color).apply()
    }

    /**
     * The visualizer flag is derived here and not stored; init recomputes it from the saved
     * sub-view.
     */
    fun setClassicSubView(view: ClassicSubView) {
        _classicSubView.value = view
        _visualizerEnabled.value = (view == ClassicSubView.VISUALIZER) // 联动开启或关闭频谱
        prefs.edit().putString(KEY_CLASSIC_SUB_VIEW, view.name).apply()
    }

    fun setLyricsAlignment(alignment: LyricsAlignment) {
        _lyricsAlignment.value = alignment
        prefs.edit().putString(KEY_LYRICS_ALIGNMENT, alignment.name).apply()
    }

    fun setMiniLyricsFontSize(size: Float) {
        _miniLyricsFontSize.value = size
        prefs.edit().putFloat(KEY_MINI_LYRICS_FONT_SIZE, size).apply()
    }

    fun setCacheLimit(limitMB: Long) {
        _cacheLimit.value = limitMB
        prefs.edit().putLong(KEY_CACHE_LIMIT, limitMB).apply()
    }

    fun setImmersiveSideMode(mode: ImmersiveSideMode) {
        _immersiveSideMode.value = mode
        prefs.edit().putString(KEY_IMMERSIVE_SIDE_MODE, mode.name).apply()
    }

    fun setExploreRecommendStyle(style: RecommendStyle) {
        _exploreRecommendStyle.value = style
        prefs.edit().putString(KEY_EXPLORE_RECOMMEND_STYLE, style.name).apply()
    }

    fun setCoverBreathing(enabled: Boolean) {
        _coverBreathing.value = enabled
        prefs.edit().putBoolean(KEY_COVER_BREATHING, enabled).apply()
    }

    fun setWebDavScanDepth(depth: Int) {
        _webDavScanDepth.value = depth
        prefs.edit().putInt(KEY_WEBDAV_SCAN_DEPTH, depth).apply()
    }

    fun setWebDavParseConcurrency(concurrency: Int) {
        _webDavParseConcurrency.value = concurrency
        prefs.edit().putInt(KEY_WEBDAV_PARSE_CONCURRENCY, concurrency).apply()
    }

    fun setAutoCacheEnabled(enabled: Boolean) {
        _autoCacheEnabled.value = enabled
        prefs.edit().putBoolean(KEY_AUTO_CACHE, enabled).apply()
    }

    /**
     * Reads prefs on each call and has no flow, so nothing is notified when the option changes; a
     * missing or unknown name yields DATE_ADDED.
     */
    fun getSortOption(): SortOption {
        val savedOption = prefs.getString(KEY_SORT_OPTION, SortOption.DATE_ADDED.name)
        return try {
            SortOption.valueOf(savedOption!!)
        } catch (e: Exception) {
            SortOption.DATE_ADDED
        }
    }

    /**
     * Only persists the name; there is no in-memory copy to update.
     */
    fun setSortOption(option: SortOption) {
        prefs.edit().putString(KEY_SORT_OPTION, option.name).apply()
    }

    // JvmNames keep the accessors from clashing with getSortOption/setSortOption.
    var sortOption: SortOption
        @JvmName("readSortOption") get() = getSortOption()
        @JvmName("writeSortOption") set(value) = setSortOption(value)

    /**
     * Each array element must be a JSON string accepted by WebDavSource.fromJson. If the key is
     * missing, nothing changes. If any element fails, the exception is printed and the list and
     * flag keep their previous values, which is empty on the first init. On success the master
     * flag is set to whether any source is enabled.
     */
    private fun loadWebDavSources() {
        val jsonStr = prefs.getString(KEY_WEBDAV_SOURCES, null)
        if (jsonStr != null) {
            try {
                val arr = JSONArray(jsonStr)
                val list = mutableListOf<WebDavSource>()
                for (i in 0 until arr.length()) {
                    list.add(WebDavSource.fromJson(arr.getString(i)))
                }
                _webDavSources.value = list
                val anyEnabled = list.any { it.enabled }
                if (_webDavEnabled.value != anyEnabled) {
                    _webDavEnabled.value = anyEnabled
                    prefs.edit().putBoolean(KEY_WEBDAV_ENABLED, anyEnabled).apply()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Appends a trailing slash to each non-blank URL, so a URL ending in "music" is saved as
     * "music/". The source list and the master flag are written in one editor. The normalized list
     * is then republished, and it emits again only if some URL actually changed.
     */
    private fun saveWebDavSources() {
        val arr = JSONArray()
        val listToSave = _webDavSources.value.map { source ->
            if (source.url.isNotBlank() && !source.url.endsWith("/")) {
                source.copy(url = source.url + "/")
            } else source
        }
        listToSave.forEach { arr.put(it.toJson()) }
        val anyEnabled = listToSave.any { it.enabled }
        prefs.edit()
            .putString(KEY_WEBDAV_SOURCES, arr.toString())
            .putBoolean(KEY_WEBDAV_ENABLED, anyEnabled)
            .apply()
        _webDavSources.value = listToSave
        _webDavEnabled.value = anyEnabled
    }

    /**
     * Appends without checking for an existing source with the same id.
     */
    fun addWebDavSource(source: WebDavSource) {
        _webDavSources.value = _webDavSources.value + source
        saveWebDavSources()
    }

    /**
     * Replaces every entry whose id matches; if none matches, the list is saved unchanged.
     */
    fun updateWebDavSource(updated: WebDavSource) {
        _webDavSources.value = _webDavSources.value.map { if (it.id == updated.id) updated else it }
        saveWebDavSources()
    }

    /**
     * Drops every entry with this id; the master flag is recomputed during the save.
     */
    fun removeWebDavSource(id: String) {
        _webDavSources.value = _webDavSources.value.filter { it.id != id }
        saveWebDavSources()
    }

    /**
     * Toggles one source and lets saveWebDavSources recompute whether WebDAV as a whole is
     * enabled.
     */
    fun setWebDavSourceEnabled(id: String, enabled: Boolean) {
        _webDavSources.value = _webDavSources.value.map { if (it.id == id) it.copy(enabled = enabled) else it }
        saveWebDavSources()
    }

    /**
     * Same loading and flag alignment as loadWebDavSources, using SubsonicSource.fromJson and
     * KEY_SUBSONIC_ENABLED.
     */
    private fun loadSubsonicSources() {
        val jsonStr = prefs.getString(KEY_SUBSONIC_SOURCES, null)
        if (jsonStr != null) {
            try {
                val arr = JSONArray(jsonStr)
                val list = mutableListOf<SubsonicSource>()
                for (i in 0 until arr.length()) {
                    list.add(SubsonicSource.fromJson(arr.getString(i)))
                }
                _subsonicSources.value = list
                val anyEnabled = list.any { it.enabled }
                if (_subsonicEnabled.value != anyEnabled) {
                    _subsonicEnabled.value = anyEnabled
                    prefs.edit().putBoolean(KEY_SUBSONIC_ENABLED, anyEnabled).apply()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Unlike the WebDAV save, this leaves URLs untouched and does not reassign the list flow,
     * since callers set it first; only the master flag is republished.
     */
    private fun saveSubsonicSources() {
        val arr = JSONArray()
        val listToSave = _subsonicSources.value
        listToSave.forEach { arr.put(it.toJson()) }
        val anyEnabled = listToSave.any { it.enabled }
        prefs.edit()
            .putString(KEY_SUBSONIC_SOURCES, arr.toString())
            .putBoolean(KEY_SUBSONIC_ENABLED, anyEnabled)
            .apply()
        _subsonicEnabled.value = anyEnabled
    }

    /**
     * Appends without checking for an existing source with the same id.
     */
    fun addSubsonicSource(source: SubsonicSource) {
        _subsonicSources.value = _subsonicSources.value + source
        saveSubsonicSources()
    }

    /**
     * Replaces every entry whose id matches; if none matches, the list is saved unchanged.
     */
    fun updateSubsonicSource(updated: SubsonicSource) {
        _subsonicSources.value = _subsonicSources.value.map { if (it.id == updated.id) updated else it }
        saveSubsonicSources()
    }

    /**
     * Drops every entry with this id; the master flag is recomputed during the save.
     */
    fun removeSubsonicSource(id: String) {
        _subsonicSources.value = _subsonicSources.value.filter { it.id != id }
        saveSubsonicSources()
    }

    /**
     * Toggles one source and lets saveSubsonicSources recompute whether Subsonic as a whole is
     * enabled.
     */
    fun setSubsonicSourceEnabled(id: String, enabled: Boolean) {
        _subsonicSources.value = _subsonicSources.value.map { if (it.id == id) it.copy(enabled = enabled) else it }
        saveSubsonicSources()
    }
}
