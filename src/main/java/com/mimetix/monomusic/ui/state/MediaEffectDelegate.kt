/*
 * Turns the current song into theme colors and parsed lyrics, exposed as StateFlows for the UI.
 * updateMediaEffects is the entry point. It compares the song id, metadata version, cover URI and
 * theme settings against the tracker fields. It then applies colors at once, from a stored
 * palette, the in-memory thumbnail or a generated color. After that it launches a coroutine that
 * loads the full cover, runs Palette, and saves the result through the repository and
 * onSongUpdate. Lyrics come from loadLyricsForSong, which tries several sources on the IO
 * dispatcher and parses the first hit with LyricParser. The tracker fields are read and written
 * both by updateMediaEffects and by coroutines launched on the shared scope.
 */
package com.mimetix.monomusic.ui.state

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.palette.graphics.Palette
import coil.Coil
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.mimetix.monomusic.data.LyricLine
import com.mimetix.monomusic.data.LyricParser
import com.mimetix.monomusic.data.MusicRepository
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.subsonic.SubsonicManager
import com.mimetix.monomusic.utils.FlacMetadataReader
import com.mimetix.monomusic.utils.FormatUtils
import com.mimetix.monomusic.utils.Mp3LyricsReader
import com.mimetix.monomusic.utils.SettingsManager
import com.mimetix.monomusic.utils.WebDavCoverHelper
import com.mimetix.monomusic.utils.WebDavManager
import java.io.File
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Request

/**
 * Has no lifecycle of its own: every coroutine it starts runs in the supplied scope, so cancelling
 * that scope stops pending cover and lyric work.
 */
class MediaEffectDelegate(
    private val application: Application,
    private val scope: CoroutineScope,
    private val repository: MusicRepository
) {
    /**
     * Fallback accent color, used when a song has neither a generated color nor a usable palette
     * swatch.
     */
    private val defaultThemeColor = Color(0xFF2ECC71)
    private val defaultSurfaceColor = Color(0xFF0A0A0A)
    private val defaultLightSurfaceColor = Color(0xFFF5F5F5)
    
    private val _themeColor = MutableStateFlow(defaultThemeColor)
    val themeColorFlow = _themeColor.asStateFlow()
    
    private val _surfaceColor = MutableStateFlow(defaultSurfaceColor)
    val surfaceColor = _surfaceColor.asStateFlow()
    
    private val _playerSurfaceColor = MutableStateFlow(defaultSurfaceColor)
    val playerSurfaceColor = _playerSurfaceColor.asStateFlow()
    
    private val _isCoverLight = MutableStateFlow(false)
    val isCoverLight = _isCoverLight.asStateFlow()
    
    private val _isSidebarAreaLight = MutableStateFlow(false)
    val isSidebarAreaLight = _isSidebarAreaLight.asStateFlow()
    
    /**
     * Dark greys restored by resetColors; the lists set elsewhere come from song colors and need
     * not hold exactly three entries.
     */
    private val defaultThemeColors = listOf(
        Color(0xFF1A1A1A),
        Color(0xFF121212),
        Color(0xFF0A0A0A)
    )
    private val _themeColors = MutableStateFlow(defaultThemeColors)
    val themeColors = _themeColors.asStateFlow()
    
    private val _lyrics = MutableStateFlow<List<LyricLine>>(emptyList())
    val lyrics = _lyrics.asStateFlow()
    
    /**
     * Keeps the unparsed lyric text so that a change to lyricOffset alone can be re-parsed without
     * fetching from any source again.
     */
    private var rawLyricsContent: String? = null
    /**
     * At most one lyric job and one color job are tracked; a new launch cancels the previous one
     * first.
     */
    private var lyricJob: Job? = null
    private var colorJob: Job? = null

    // ── 缓存追踪器：防止重复的资源解析 ──
    private var currentLoadedEffectsId: Long = -1L
    /**
     * With the id and URI trackers, these record the inputs of the last color pass; -1 marks that
     * nothing is loaded, so the next song always counts as changed.
     */
    private var currentLoadedEffectsVersion: Int = -1
    private var currentLoadedAlbumArtUri: String? = null
    private var currentLoadedPlayerFollowTheme: Boolean = false
    private var currentLoadedThemeMode: SettingsManager.ThemeMode? = null
    
    /**
     * Set only when a lyric job finishes, not when it starts, so a job that is cancelled part-way
     * leaves the next call free to try again.
     */
    internal var currentLoadedLyricsId: Long = -1L
    internal var currentLoadedLyricsVersion: Int = -1
    internal var currentLoadedLyricsOffset: Long = 0L

    /**
     * Called whenever the song or theme settings may have changed. Example: same song, only
     * themeMode switches from DARK to LIGHT, so only themeConfigChanged is true. Surfaces are then
     * recolored from the stored palette, and no new cover job is launched.
     */
    fun updateMediaEffects(
        song: Song?,
        themeMode: SettingsManager.ThemeMode,
        playerFollowTheme: Boolean,
        onSongUpdate: (Song) -> Unit
    ) {
        // A null song clears lyrics and colors; resetColors also clears the effect id and version,
        // so whatever song comes next is treated as new.
        if (song == null) {
            _lyrics.value = emptyList()
            rawLyricsContent = null
            resetColors()
            return
        }

        val songChanged = song.id != currentLoadedEffectsId
        val versionChanged = song.metadataVersion != currentLoadedEffectsVersion
        val coverChanged = song.albumArtUri?.toString() != currentLoadedAlbumArtUri
        val themeConfigChanged = playerFollowTheme != currentLoadedPlayerFollowTheme || themeMode != currentLoadedThemeMode

        // Nothing that affects colors changed, but the lyric check still runs because lyricOffset
        // may have changed on its own.
        if (!songChanged && !versionChanged && !coverChanged && !themeConfigChanged) {
            loadLyricsForSong(song, onSongUpdate)
            return
        }

        if (songChanged || versionChanged || coverChanged || themeConfigChanged) {
            if (songChanged) {
                _lyrics.value = emptyList()
                rawLyricsContent = null
                // The lyrics just cleared must load again, even for the song they last came from.
                currentLoadedLyricsId = -1L
            }
            
            // Trackers are updated before any async work starts, so the palette callback's id
            // check compares against the newest song.
            currentLoadedEffectsId = song.id
            currentLoadedEffectsVersion = song.metadataVersion
            currentLoadedAlbumArtUri = song.albumArtUri?.toString()
            currentLoadedPlayerFollowTheme = playerFollowTheme
            currentLoadedThemeMode = themeMode
            
            // Immediate colors are only needed when no palette is stored: the cached thumbnail is
            // tried first, then the song's generated color.
            if (songChanged || song.paletteColors == null) {
                if (song.paletteColors == null) {
                    if (!tryQuickExtractFromThumbCache(song, themeMode, playerFollowTheme)) {
                        applyGeneratedColor(song, themeMode, playerFollowTheme)
                    }
                }
            }
        }

        // A stored palette is applied synchronously on every pass that gets here, so theme changes
        // recolor surfaces without decoding an image.
        if (song.paletteColors != null) {
            applyPaletteColors(song.paletteColors, themeMode, playerFollowTheme)
        }

        // Only song, version or cover changes refetch the image; a theme-only change relies on the
        // colors already applied above.
        if (songChanged || versionChanged || coverChanged) {
            colorJob?.cancel()
            colorJob = scope.launch {
                val fullHdUri = SubsonicManager.getHighResCoverUri(song.albumArtUri)
                extractColorFromUri(fullHdUri, song, themeMode, playerFollowTheme, onSongUpdate)
            }
        }

        // Lyrics are checked after colors on every call that has a song.
        loadLyricsForSong(song, onSongUpdate)
    }
    
    /**
     * Album art and theme trackers are left as they are; clearing the id and version is enough to
     * force the next pass.
     */
    private fun resetColors() {
        _themeColor.value = defaultThemeColor
        _surfaceColor.value = defaultSurfaceColor
        _playerSurfaceColor.value = defaultSurfaceColor
        _themeColors.value = defaultThemeColors
        _isCoverLight.value = false
        _isSidebarAreaLight.value = false
        
        currentLoadedEffectsId = -1L
        currentLoadedEffectsVersion = -1
    }

    /**
     * 根据主色和模式计算并设置页面背景色
     */
    private fun updateSurfaceColors(primaryColor: Color, themeMode: SettingsManager.ThemeMode, playerFollowTheme: Boolean) {
        // Only consulted in SYSTEM mode; LIGHT and DARK ignore the device night setting.
        val nightModeFlags = application.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
        val isSystemDark = nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES
        
        val isDark = when (themeMode) {
            SettingsManager.ThemeMode.SYSTEM -> isSystemDark
            SettingsManager.ThemeMode.LIGHT -> false
            SettingsManager.ThemeMode.DARK -> true
        }

        // Worked example with primary HSV (120°, 0.8, 0.8): in dark mode the surface becomes
        // (120°, 0.52, 0.11); in light mode it becomes (120°, 0.08, 0.98). The hue is always kept.
        val hsv = FloatArray(3)
        android.graphics.Color.colorToHSV(primaryColor.toArgb(), hsv)

        // 1. 全局 surfaceColor
        if (isDark) {
            // 深色模式：极深色（几乎黑色），保留色调 (hue) 并降低饱和度
            hsv[1] *= 0.65f
            hsv[2] = 0.11f
            _surfaceColor.value = Color(android.graphics.Color.HSVToColor(hsv))
        } else {
            // 浅色模式：极亮（接近白色），保留极其淡的色调 (hue)
            hsv[1] *= 0.10f // 饱和度极低
            hsv[2] = 0.98f
            _surfaceColor.value = Color(android.graphics.Color.HSVToColor(hsv))
        }

        // 2. 播放界面 playerSurfaceColor
        // 重新从主色取值，而非沿用上面修改过的值
        android.graphics.Color.colorToHSV(primaryColor.toArgb(), hsv)
        // The player background is light only when the light theme is active and the player
        // follows the theme. In light mode with playerFollowTheme false, the global surface is
        // light while the player stays dark.
        if (!isDark && playerFollowTheme) {
            // 浅色模式且播放界面跟随主题，显示极浅的淡色
            hsv[1] *= 0.10f
            hsv[2] = 0.98f
            _playerSurfaceColor.value = Color(android.graphics.Color.HSVToColor(hsv))
        } else {
            // 深色模式或播放界面不跟随主题时，使用深色背景
            hsv[1] *= 0.65f
            hsv[2] = 0.11f
            _playerSurfaceColor.value = Color(android.graphics.Color.HSVToColor(hsv))
        }
    }
    
    /**
     * Looks in Coil's memory cache under the key cover_thumb_<song id> and, if a bitmap is there,
     * runs Palette synchronously on the calling thread. Returns true only when colors were
     * applied; a cache miss or any exception returns false.
     */
    private fun tryQuickExtractFromThumbCache(
        song: Song,
        themeMode: SettingsManager.ThemeMode,
        playerFollowTheme: Boolean
    ): Boolean {
        try {
            val imageLoader = Coil.imageLoader(application)
            val cacheKey = MemoryCache.Key("cover_thumb_${song.id}")
            val cachedBitmap = imageLoader.memoryCache?.get(cacheKey)?.bitmap
            
            if (cachedBitmap != null) {
                val p = Palette.from(cachedBitmap).generate()
                val colors = mutableListOf<Color>()
                p.vibrantSwatch?.let { colors.add(Color(it.rgb)) }
                p.darkVibrantSwatch?.let { colors.add(Color(it.rgb)) }
                p.mutedSwatch?.let { colors.add(Color(it.rgb)) }
                
                // The dominant color is added at most once, then the first entry is repeated.
                // Example: only a vibrant swatch → [vibrant, dominant, vibrant].
                if (colors.size < 3) colors.add(Color(p.getDominantColor(defaultThemeColor.toArgb())))
                while (colors.size < 3) colors.add(colors.firstOrNull() ?: defaultThemeColor)
                
                val primary = colors.first()
                _themeColors.value = colors
                _themeColor.value = primary
                // Luminance above 0.5 counts as a light cover; the same threshold is used in every
                // color path.
                _isCoverLight.value = primary.luminance() > 0.5f
                updateSurfaceColors(primary, themeMode, playerFollowTheme)
                return true
            }
        } catch (e: Exception) {}
        return false
    }

    private fun applyGeneratedColor(
        song: Song,
        themeMode: SettingsManager.ThemeMode,
        playerFollowTheme: Boolean
    ) {
        // A generatedColor of 0 is treated as absent.
        val primary = if (song.generatedColor != 0) {
            Color(song.generatedColor)
        } else {
            defaultThemeColor
        }
        
        _themeColor.value = primary
        _isCoverLight.value = primary.luminance() > 0.5f
        
        val hsv = FloatArray(3)
        android.graphics.Color.colorToHSV(primary.toArgb(), hsv)
        
        // The darkened value carries into the tertiary color because hsv is reused. Example:
        // saturation 0.6, value 1.0 gives secondary (0.6, 0.7) and tertiary (0.3, 0.7).
        hsv[2] = (hsv[2] * 0.7f).coerceIn(0f, 1f)
        val secondary = Color(android.graphics.Color.HSVToColor(hsv))
        
        hsv[1] = (hsv[1] * 0.5f).coerceIn(0f, 1f)
        val tertiary = Color(android.graphics.Color.HSVToColor(hsv))
        
        _themeColors.value = listOf(primary, secondary, tertiary)
        updateSurfaceColors(primary, themeMode, playerFollowTheme)
    }

    private fun applyPaletteColors(
        paletteColorsStr: String,
        themeMode: SettingsManager.ThemeMode,
        playerFollowTheme: Boolean
    ) {
        // Expects signed ARGB ints joined by "|", as written by extractColorFromUri. Tokens that
        // don't parse are dropped, and an all-invalid string leaves the current colors unchanged.
        val intColors = paletteColorsStr.split("|").mapNotNull { it.toIntOrNull() }
        if (intColors.isNotEmpty()) {
            val colors = intColors.map { Color(it) }
            val primary = colors.first()
            _themeColor.value = primary
            _isCoverLight.value = primary.luminance() > 0.5f
            _themeColors.value = colors
            updateSurfaceColors(primary, themeMode, playerFollowTheme)
        }
    }
    
    /**
     * allowHardware(false) is needed because Palette and getPixel read pixels, which hardware
     * bitmaps do not allow. A success whose drawable is not a BitmapDrawable changes nothing.
     */
    private suspend fun extractColorFromUri(
        uri: Uri?,
        song: Song,
        themeMode: SettingsManager.ThemeMode,
        playerFollowTheme: Boolean,
        onSongUpdate: (Song) -> Unit
    ) {
        val loader = Coil.imageLoader(application)
        val request = ImageRequest.Builder(application)
            .data(uri)
            .allowHardware(false)
            .build()
        val result = loader.execute(request)

        if (result is SuccessResult) {
            val drawable = result.drawable
            if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap
                if (bitmap != null && scope.isActive) {
                    // 取图片右侧上端区域采样提色
                    val areaWidthFactor = 0.2f
                    val areaHeightFactor = 0.5f
                    
                    val sampleWidth = (bitmap.width * areaWidthFactor).toInt().coerceAtLeast(1)
                    val sampleHeight = (bitmap.height * areaHeightFactor).toInt().coerceAtLeast(1)
                    val sampleStartX = (bitmap.width - sampleWidth).coerceAtLeast(0)
                    
                    try {
                        val subBitmap = android.graphics.Bitmap.createBitmap(
                            bitmap, sampleStartX, 0, sampleWidth, sampleHeight
                        )
                        // 颜色取平均
                        val scaled = android.graphics.Bitmap.createScaledBitmap(subBitmap, 1, 1, true)
                        val avgColor = Color(scaled.getPixel(0, 0))
                        _isSidebarAreaLight.value = avgColor.luminance() > 0.4f
                        subBitmap.recycle()
                    } catch (e: Exception) {
                        // If the area can't be cut or scaled, the sidebar follows the whole
                        // cover's lightness instead.
                        _isSidebarAreaLight.value = _isCoverLight.value
                    }

                    // Palette runs asynchronously here, so its callback can arrive after
                    // updateMediaEffects has moved on to another song.
                    Palette.from(bitmap).generate { palette ->
                        // A palette that arrives after the song changed is not applied.
                        if (song.id != currentLoadedEffectsId) return@generate
                        val colors = mutableListOf<Color>()
                        palette?.vibrantSwatch?.let { colors.add(Color(it.rgb)) }
                        palette?.darkVibrantSwatch?.let { colors.add(Color(it.rgb)) }
                        palette?.mutedSwatch?.let { colors.add(Color(it.rgb)) }
                        // This path also collects the dark muted swatch, so the list ends with
                        // three or four entries.
                        palette?.darkMutedSwatch?.let { colors.add(Color(it.rgb)) }
                        
                        if (colors.size < 3 && palette != null) {
                            colors.add(Color(palette.getDominantColor(defaultThemeColor.toArgb())))
                        }
                        while (colors.size < 3) {
                            colors.add(colors.firstOrNull() ?: defaultThemeColor)
                        }
                        
                        // The primary color prefers the vibrant swatch even when it is absent from
                        // the front of the list for some other reason; otherwise the first entry
                        // is used.
                        val primary = palette?.vibrantSwatch?.let { Color(it.rgb) } ?: colors.firstOrNull() ?: defaultThemeColor
                        
                        _themeColors.value = colors
                        _themeColor.value = primary
                        _isCoverLight.value = primary.luminance() > 0.5f
                        updateSurfaceColors(primary, themeMode, playerFollowTheme)
                        
                        // Saved only when it differs from the stored string, so reloading the same
                        // cover does not write to the repository again.
                        val colorsStr = colors.joinToString("|") { it.toArgb().toString() }
                        if (song.paletteColors != colorsStr) {
                            scope.launch {
                                repository.updatePaletteColors(song.id, colorsStr)
                                onSongUpdate(song.copy(paletteColors = colorsStr))
                            }
                        }
                    }
                }
            }
        } else {
            // A stored palette is kept as it is when the image fails to load. Otherwise colors are
            // seeded from the hash of title plus artist, so the same song always gets the same
            // fallback colors. OR-ing with 0xFF000000 forces full opacity.
            if (song.paletteColors != null) return
            
            val seed = (song.title + song.artist).hashCode()
            val random = java.util.Random(seed.toLong())
            val primary = Color(0xFF000000.toInt() or random.nextInt())
            val secondary = Color(0xFF000000.toInt() or random.nextInt())
            val tertiary = Color(0xFF000000.toInt() or random.nextInt())
            
            _themeColors.value = listOf(primary, secondary, tertiary)
            _themeColor.value = primary
            _isCoverLight.value = primary.luminance() > 0.5f
            updateSurfaceColors(primary, themeMode, playerFollowTheme)
        }
    }
    
    /**
     * A new id or metadata version triggers a full reload from sources. A change to lyricOffset
     * alone re-parses rawLyricsContent synchronously.
     */
    private fun loadLyricsForSong(song: Song, onSongUpdate: (Song) -> Unit) {
        val isNewSong = !(song.id == currentLoadedLyricsId && song.metadataVersion == currentLoadedLyricsVersion)
        val offsetChanged = song.lyricOffset != currentLoadedLyricsOffset

        if (isNewSong || offsetChanged) {
            if (isNewSong) {
                lyricJob?.cancel()
                lyricJob = scope.launch {
                    // Lyrics are cleared only when the id differs, so a version bump keeps the old
                    // lines visible until the replacement arrives.
                    if (song.id != currentLoadedLyricsId) {
                        _lyrics.value = emptyList()
                        rawLyricsContent = null
                    }
                    
                    // Sources are tried in order: custom lyrics, Subsonic (synced OpenSubsonic
                    // lyrics, then artist/title lookup), WebDAV sidecar .lrc, local .lrc, then
                    // embedded FLAC/MP3 tags. The first non-blank result wins.
                    val loadedContent = withContext(Dispatchers.IO) {
                        if (!song.customLyrics.isNullOrBlank()) {
                            return@withContext song.customLyrics
                        }
                        
                        // === Subsonic 远程单曲加载逻辑 ===
                        if (song.isRemote && song.originProvider == "SUBSONIC") {
                            val subId = Uri.parse(song.path).getQueryParameter("id")
                            val matchedSource = SettingsManager.subsonicSources.value.find { s ->
                                val targetUrl = if (s.url.endsWith("/")) s.url else "${s.url}/"
                                song.path?.startsWith(targetUrl) == true
                            }

                            if (subId != null && matchedSource != null) {
                                val service = SubsonicManager.getService(matchedSource)
                                
                                // 优先查单曲专属歌词数据 (OpenSubsonic 标准)
                                val lyricsOpenResult = service.getLyricsBySongId(subId)
                                var lyricsContent: String? = null
                                if (lyricsOpenResult.isSuccess) {
                                    val openLyrics = lyricsOpenResult.getOrNull()
                                    // Takes the first synced entry that has lines and rebuilds
                                    // LRC-style text; a line without a start time is tagged at 0.
                                    val structured = openLyrics?.structuredLyrics?.firstOrNull { it.synced && it.line.isNotEmpty() }
                                    if (structured != null) {
                                        lyricsContent = structured.line.joinToString("\n") { line ->
                                            val startMs = line.start ?: 0L
                                            val timeTag = "[${FormatUtils.formatTime(startMs)}]"
                                            "$timeTag${line.value}"
                                        }
                                    }
                                }
                                
                                if (!lyricsContent.isNullOrBlank()) return@withContext lyricsContent
                                
                                // 兜底查传统的服务端歌词
                                val traditionalResult = service.getLyrics(song.artist, song.title)
                                if (traditionalResult.isSuccess) {
                                    val text = traditionalResult.getOrNull()?.value
                                    if (!text.isNullOrBlank()) return@withContext text
                                }
                            }
                        }
                        
                        // === WebDAV 远程单曲歌词和封面加载逻辑 ===
                        if (song.isRemote && song.originProvider == "WEBDAV" && !song.path.isNullOrBlank()) {
                            // The cover fetch is launched alongside the lyric search and is not
                            // awaited, so lyrics are not held up by it.
                            if (song.customCoverUri == null) {
                                scope.launch(Dispatchers.IO) {
                                    val cachedCover = WebDavCoverHelper.fetchAndCacheCover(application, song.path!!)
                                    if (cachedCover != null) {
                                        repository.updateCustomCover(song.id, cachedCover)
                                        onSongUpdate(song.copy(customCoverUri = cachedCover))
                                    }
                                }
                            }

                            // Swaps the audio extension for .lrc on the same URL, for example
                            // .../a.flac becomes .../a.lrc.
                            val lrcPath = song.path!!.substringBeforeLast(".") + ".lrc"
                            try {
                                val request = Request.Builder()
                                    .url(lrcPath)
                                    .build()
                                WebDavManager.sharedClient.newCall(request).execute().use { response ->
                                    if (response.isSuccessful) {
                                        return@withContext response.body?.string()
                                    }
                                }
                            } catch (e: Exception) {
                                // On a failed request or a non-success status the search
                                // continues, but the later steps apply only to local songs, so a
                                // remote song ends with null.
                                e.printStackTrace()
                            }
                        }

                        if (!song.isRemote) {
                            val songFile = song.path?.let { File(it) }
                            if (songFile != null && songFile.exists()) {
                                val lrcFile = resolveBestLocalLrc(song, songFile)
                                if (lrcFile != null && lrcFile.exists()) {
                                    try {
                                        // Stops before reading the file if the scope has been
                                        // cancelled.
                                        if (!scope.isActive) return@withContext null
                                        // Whatever this returns ends the search, even null.
                                        // Embedded tags are not tried once a matching .lrc file
                                        // is found and read.
                                        return@withContext readLyricFileSmart(lrcFile)
                                    } catch (_: Exception) {
                                        // Ignore
                                    }
                                }
                            }
                        }
                        
                        val path = song.path
                        if (path != null && !song.isRemote) {
                            val lowerPath = path.lowercase()
                            try {
                                // The extension match ignores case; formats other than FLAC and
                                // MP3 have no embedded lookup.
                                val embedded = when {
                                    lowerPath.endsWith(".flac") -> FlacMetadataReader.readLyrics(path)
                                    lowerPath.endsWith(".mp3") -> Mp3LyricsReader.readLyrics(path)
                                    else -> null
                                }
                                if (!embedded.isNullOrBlank()) {
                                    return@withContext embedded
                                }
                            } catch (_: Exception) {
                                // Ignore
                            }
                        }

                        return@withContext null
                    }

                    // Successful text is parsed with the current offset and written back to the
                    // repository, unless it came from custom lyrics.
                    if (loadedContent != null && scope.isActive) {
                        rawLyricsContent = loadedContent
                        _lyrics.value = LyricParser.parse(loadedContent, song.lyricOffset)
                        
                        currentLoadedLyricsId = song.id
                        currentLoadedLyricsVersion = song.metadataVersion
                        currentLoadedLyricsOffset = song.lyricOffset

                        if (song.customLyrics.isNullOrBlank()) {
                            scope.launch(Dispatchers.IO) {
                                repository.updateLyrics(song.id, loadedContent)
                            }
                        }
                    } else if (scope.isActive) {
                        currentLoadedLyricsId = song.id
                        currentLoadedLyricsVersion = song.metadataVersion
                        currentLoadedLyricsOffset = song.lyricOffset
                    }
                }
            } else if (offsetChanged && rawLyricsContent != null) {
                _lyrics.value = LyricParser.parse(rawLyricsContent!!, song.lyricOffset)
                currentLoadedLyricsOffset = song.lyricOffset
            }
        }
    }

    /**
     * Checks for a UTF-16 byte order mark first; for example, FF FE decodes the rest as UTF-16LE.
     * Otherwise it tries strict UTF-8 with the BOM character stripped, then GBK, then ISO-8859-1
     * if GBK is unavailable. An empty file gives null.
     */
    private fun readLyricFileSmart(file: File): String? {
        val bytes = file.readBytes()
        if (bytes.isEmpty()) return null

        if (bytes.size >= 2) {
            val b0 = bytes[0].toInt() and 0xFF
            val b1 = bytes[1].toInt() and 0xFF
            if (b0 == 0xFF && b1 == 0xFE) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
            if (b0 == 0xFE && b1 == 0xFF) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        }

        val utf8Text = decodeUtf8Strict(bytes)
        if (utf8Text != null) return utf8Text.removePrefix("\uFEFF")

        return try {
            String(bytes, Charset.forName("GBK"))
        } catch (_: Exception) {
            String(bytes, Charsets.ISO_8859_1)
        }
    }

    /**
     * REPORT makes any malformed byte throw, so GBK text falls through to the next charset instead
     * of decoding as UTF-8 with replacement characters.
     */
    private fun decodeUtf8Strict(bytes: ByteArray): String? {
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            decoder.decode(java.nio.ByteBuffer.wrap(bytes)).toString()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Tries "Title - Artist.lrc", then "Artist - Title.lrc", each only if it is non-empty. The
     * base-name .lrc is used only when no other audio file shares the song's base name. Example:
     * with Song.flac and Song.mp3 in one folder, Song.lrc is ignored and null is returned.
     */
    private fun resolveBestLocalLrc(song: Song, songFile: File): File? {
        val dir = songFile.parentFile ?: return null
        val songBaseName = songFile.nameWithoutExtension
        val artist = song.artist.trim()
        val title = song.title.trim()
        val safeArtist = toSafeName(artist)
        val safeTitle = toSafeName(title)

        val candidates = mutableListOf<File>()
        if (safeTitle.isNotBlank() && safeArtist.isNotBlank()) {
            candidates.add(File(dir, "$safeTitle - $safeArtist.lrc"))
            candidates.add(File(dir, "$safeArtist - $safeTitle.lrc"))
        }

        candidates.firstOrNull { it.exists() && it.length() > 0L }?.let { return it }

        val hasOtherMusicFile = dir.listFiles()?.any { file ->
            file.isFile &&
                file.nameWithoutExtension.equals(songBaseName, ignoreCase = true) &&
                !file.name.equals(songFile.name, ignoreCase = true) &&
                file.extension.lowercase() in setOf(
                    "mp3", "flac", "wav", "ape", "m4a", "aac", "ogg", "opus",
                    "alac", "dsf", "dff", "dsl", "aiff"
                )
        } == true
        if (hasOtherMusicFile) return null

        val sameNameLrc = File(dir, "$songBaseName.lrc")
        if (sameNameLrc.exists() && sameNameLrc.length() > 0L) return sameNameLrc
        return null
    }

    /**
     * Replaces characters that are not allowed in file names with spaces, then collapses
     * whitespace. Example: "AC/DC" becomes "AC DC", and "a: b" becomes "a b".
     */
    private fun toSafeName(name: String): String {
        return name
            .replace(Regex("""[\\/:*?"<>|]"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
    }
}
