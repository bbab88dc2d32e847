package com.mimetix.monomusic.data

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.core.net.toUri
import com.mimetix.monomusic.data.db.SongEntity
import com.mimetix.monomusic.utils.FlacMetadataReader
import com.mimetix.monomusic.utils.FormatUtils
import com.mimetix.monomusic.utils.PinyinUtils
import com.mimetix.monomusic.utils.SettingsManager
import java.io.File

/**
 * Scans MediaStore for local music files and turns each into a Song.
 */
object MusicLoader {
    // 要跳过的文件夹关键词
    internal val skipFolderNames = listOf("Tencent", "MicroMsg", "WeiXin", "cache", "Android/data", "Recorder")

    private val losslessFormats = listOf("FLAC", "WAV", "APE", "DSD", "DSF", "DFF", "ALAC", "DSL")
    private val imageExtensions = listOf("jpg", "jpeg", "png", "webp")
    // Image names that stand for the whole folder, such as cover.jpg.
    private val folderCoverNames = listOf("cover", "folder", "front", "album", "albumart")
    private val albumArtBase = "content://media/external/audio/albumart".toUri()

    /**
     * Excluded folders as plain paths. Tree URIs such as "/tree/primary:Music" become
     * "/storage/emulated/0/Music"; replacing the leading-slash forms first keeps the slash from
     * being doubled.
     */
    internal fun normalizedExcludedFolders(): List<String> = SettingsManager.excludedFolders.value.map { rawPath ->
        rawPath
        // 1. 先把常见的 Tree URI 标记清洗掉 (把它们变成标准的普通路径)
            .replace("/tree/primary:", "/storage/emulated/0/")
            .replace("tree/primary:", "/storage/emulated/0/")
            .replace("/content://com.android.externalstorage.documents/tree/primary%3A", "/storage/emulated/0/")
            .replace("content://com.android.externalstorage.documents/tree/primary%3A", "/storage/emulated/0/")
            // 2. 再把剩下的冒号之后的部分截掉
            .substringBefore(":")
    }.map { cleanPath ->
        // 3. 最后进行 URL 解码
        java.net.URLDecoder.decode(cleanPath, "UTF-8")
    }

    /**
     * Returns the music files MediaStore knows, minus those the scan filter (duration and size
     * thresholds) or the excluded folders rule out. A file keeps its cached id and user state, and
     * while its size and modification time match the cached row also its format info.
     */
    fun loadLocalMusic(context: Context, cachedEntities: List<SongEntity>): List<Song> {
        val cachedByPath = cachedEntities.filter { !it.isRemote }.associateBy { it.path }
        val excluded = normalizedExcludedFolders()
        val filterEnabled = SettingsManager.scanFilterEnabled.value
        val minDuration = SettingsManager.minScanDuration.value
        val minSize = SettingsManager.minScanSize.value
        val projection = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED
        ) + if (android.os.Build.VERSION.SDK_INT >= 30) arrayOf(MediaStore.Audio.Media.BITRATE) else emptyArray()

        val songs = mutableListOf<Song>()
        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
            "${MediaStore.Audio.Media.IS_MUSIC} != ?", arrayOf("0"), null
        )?.use { cursor ->
            val bitrateIndex = cursor.getColumnIndex("bitrate")
            while (cursor.moveToNext()) {
                val path = cursor.getString(6) ?: continue
                val duration = cursor.getLong(5)
                val size = cursor.getLong(7)
                if (filterEnabled && (duration < minDuration || size < minSize)) continue
                if (skipFolderNames.any { path.contains(it, ignoreCase = true) }) continue
                if (excluded.any { path.startsWith(it, ignoreCase = true) }) continue

                val title = cursor.getString(1) ?: File(path).nameWithoutExtension
                val artist = cursor.getString(2)?.takeIf { it != MediaStore.UNKNOWN_STRING } ?: "Unknown Artist"
                val album = cursor.getString(3) ?: ""
                val dateModified = cursor.getLong(8) * 1000
                val format = path.substringAfterLast('.', "").uppercase()
                // User state follows the path; format info is reused only while the file is unchanged.
                val known = cachedByPath[path]
                val cached = known?.takeIf { it.size == size && it.dateModified == dateModified }
                val rawBitrate = if (bitrateIndex >= 0) cursor.getInt(bitrateIndex) else 0
                val bitrate = cached?.bitrate ?: FormatUtils.resolveBitrateKbps(format, rawBitrate, size, duration)
                val streamInfo = if (cached == null && format == "FLAC") FlacMetadataReader.readStreamInfo(path) else null
                val sampleRate = cached?.sampleRate ?: streamInfo?.sampleRate ?: 0
                val bitDepth = cached?.bitDepth ?: streamInfo?.bitDepth ?: 0
                val quality = cached?.let { c -> AudioQuality.entries.firstOrNull { it.name == c.quality } } ?: when {
                    format in losslessFormats -> if (sampleRate > 48000 || bitDepth > 16) AudioQuality.HI_RES else AudioQuality.LOSSLESS
                    bitrate >= 320 -> AudioQuality.HIGH
                    else -> AudioQuality.STANDARD
                }
                val song = Song(
                    id = known?.id ?: cursor.getLong(0),
                    title = title,
                    artist = artist,
                    album = album,
                    duration = duration,
                    contentUri = File(path).toUri(),
                    path = path,
                    isFavorite = known?.isFavorite ?: false,
                    isBlacklisted = known?.isBlacklisted ?: false,
                    lyricOffset = known?.lyricOffset ?: 0,
                    lastPlayedTime = known?.lastPlayedTime ?: 0,
                    dateModified = dateModified,
                    quality = quality,
                    size = size,
                    bitrate = bitrate,
                    sampleRate = sampleRate,
                    bitDepth = bitDepth,
                    format = format,
                    customTitle = known?.customTitle,
                    customArtist = known?.customArtist,
                    customAlbum = known?.customAlbum,
                    customCoverUri = known?.customCoverUri,
                    customLyrics = known?.customLyrics,
                    metadataVersion = known?.metadataVersion ?: 0,
                    paletteColors = known?.paletteColors,
                    generatedColor = FormatUtils.generateColor(title, artist),
                    qualityTag = cached?.qualityTag ?: FormatUtils.generateQualityTag(quality),
                    qualityDetail = cached?.qualityDetail ?: FormatUtils.generateQualityDetail(format, quality, bitDepth, sampleRate, bitrate),
                    titlePinyin = PinyinUtils.getPinyinForSort(title),
                    artistPinyin = PinyinUtils.getPinyinForSort(artist)
                )
                songs.add(song.copy(albumArtUri = ContentUris.withAppendedId(albumArtBase, cursor.getLong(4))))
            }
        }

        // Folder images beat MediaStore's album art: a picture named after the file or the album
        // first, then the folder's cover image.
        val covers = buildCoverIndex(songs.mapNotNull { it.path?.substringBeforeLast('/', "") }.toSet())
        return songs.map { song ->
            val path = song.path ?: return@map song
            val folder = path.substringBeforeLast('/', "")
            val cover = covers.semanticCovers["$folder/${File(path).nameWithoutExtension.lowercase()}"]
                ?: covers.semanticCovers["$folder/${song.album.lowercase()}"]
                ?: covers.folderCovers[folder]
            if (cover != null) song.copy(albumArtUri = cover) else song
        }
    }

    /**
     * folderCovers maps a folder to its cover image (cover.jpg, folder.png, ...); semanticCovers
     * maps "folder/lowercase image name" to any other image there, matched against file and album
     * names. Folders that cannot be listed add nothing.
     */
    private fun buildCoverIndex(folders: Set<String>): CoverIndex {
        val folderCovers = mutableMapOf<String, Uri>()
        val semanticCovers = mutableMapOf<String, Uri>()
        for (folder in folders) {
            val images = File(folder).listFiles()?.filter { it.isFile && it.extension.lowercase() in imageExtensions } ?: continue
            for (image in images.sortedBy { it.name }) {
                val name = image.nameWithoutExtension.lowercase()
                if (name in folderCoverNames) folderCovers.putIfAbsent(folder, image.toUri())
                else semanticCovers.putIfAbsent("$folder/$name", image.toUri())
            }
        }
        return CoverIndex(folderCovers, semanticCovers)
    }
}
