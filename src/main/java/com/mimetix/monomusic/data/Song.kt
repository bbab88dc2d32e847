/*
 * Defines the in-memory song model and converts it to and from the database entity. Writing an
 * entity turns URIs into strings, stores a null path as an empty string and puts `size` into both
 * `size` and `fileSize`. Reading an entity back applies the custom title, artist and album over
 * the scanned values. It also rewrites matching MediaStore URIs to file URIs and builds the cover
 * URI.
 */
package com.mimetix.monomusic.data

import android.net.Uri
import androidx.core.net.toUri

import com.mimetix.monomusic.data.db.SongEntity
import com.mimetix.monomusic.utils.FormatUtils

import java.io.File

/**
 * Only `id`, `title`, `artist`, `album`, `duration` and `contentUri` are required; every other
 * field has a default.
 */
data class Song(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val duration: Long,
    val contentUri: Uri,
    val albumArtUri: Uri? = null,
    val path: String? = null,
    val isFavorite: Boolean = false,
    val isAvailable: Boolean = true, // 标记文件是否可用
    val isBlacklisted: Boolean = false, // 标记是否在黑名单中
    val lyricOffset: Long = 0, // 歌词时间偏移量
    val lastPlayedTime: Long = 0, // 最后播放时间
    val dateModified: Long = 0, // 文件修改时间
    val quality: AudioQuality = AudioQuality.STANDARD, // 音频品质等级
    val size: Long = 0, // 文件大小
    val bitrate: Int = 0, // 比特率
    val sampleRate: Int = 0, // 采样率
    val bitDepth: Int = 0, // 位深度
    val format: String = "", // 文件格式

    // --- 自定义元数据字段 ---
    val customTitle: String? = null,
    val customArtist: String? = null,
    val customAlbum: String? = null,
    val customCoverUri: String? = null,
    val customLyrics: String? = null,
    val metadataVersion: Int = 0, // 元数据版本号

    val isRemote: Boolean = false,              // 标记是否为远程网络流
    val paletteColors: String? = null,          // 缓存的封面配色
    val generatedColor: Int = 0xFF2ECC71.toInt(), // 基础封面颜色
    val qualityTag: String = "",                // 紧凑的音质标签
    val qualityDetail: String = "",             // 详细的音质标签
    val titlePinyin: String? = null,            // 标题拼音索引
    val artistPinyin: String? = null,           // 艺术家拼音索引
    val originSourceId: String? = null,         // 所属音源配置ID
    val originProvider: String? = null          // 所属平台
)

// Extension functions for conversion
fun Song.toEntity(): SongEntity = SongEntity(
    id = id,
    title = title,
    artist = artist,
    album = album,
    duration = duration,
    path = path ?: "",
    contentUri = contentUri.toString(),
    albumArtUri = albumArtUri?.toString(),
    isFavorite = isFavorite,
    isAvailable = isAvailable,
    isBlacklisted = isBlacklisted,
    lyricOffset = lyricOffset,
    lastPlayedTime = lastPlayedTime,
    quality = quality.name,
    size = size,
    bitrate = bitrate,
    sampleRate = sampleRate,
    bitDepth = bitDepth,
    format = format,
    dateModified = dateModified,
    fileSize = size,
    customTitle = customTitle,
    customArtist = customArtist,
    customAlbum = customAlbum,
    customCoverUri = customCoverUri,
    customLyrics = customLyrics,
    metadataVersion = metadataVersion,
    isRemote = isRemote,
    paletteColors = paletteColors,
    generatedColor = generatedColor,
    qualityTag = qualityTag,
    qualityDetail = qualityDetail,
    titlePinyin = titlePinyin,
    artistPinyin = artistPinyin,
    originSourceId = originSourceId,
    originProvider = originProvider
)

/**
 * The custom overrides replace the base fields, so the resulting `Song` holds the same text in
 * both `title` and `customTitle` when an override exists.
 */
fun SongEntity.toSong(): Song {
    // The suffix is added only to custom cover URIs. For example, version 3 gives "?v=3", while
    // version 0 or lower adds nothing.
    val versionSuffix = if (metadataVersion > 0) "?v=$metadataVersion" else ""
    return Song(
        id = id,
        title = customTitle ?: title,
        artist = customArtist ?: artist,
        album = customAlbum ?: album,
        duration = duration,
        contentUri = run {
            // The stored string is parsed unchanged; this value is kept unless the repair check
            // below passes.
            val base = contentUri.toUri()
            if (!isRemote && path.isNotBlank() && shouldRepairLegacyLocalUri(id, base)) {
                File(path).toUri()
            } else {
                base
            }
        },
        albumArtUri = when {
            // A custom cover always wins over the scanned album art, even when both are set.
            customCoverUri != null -> {
                val uriString = if (customCoverUri.startsWith("/")) {
                    "file://$customCoverUri"
                } else {
                    customCoverUri
                }
                (uriString + versionSuffix).toUri()
            }
            // Scanned album art is used as stored, with no version suffix.
            albumArtUri != null -> albumArtUri.toUri()
            else -> null
        },
        path = path,
        isFavorite = isFavorite,
        isAvailable = isAvailable,
        isBlacklisted = isBlacklisted,
        lyricOffset = lyricOffset,
        lastPlayedTime = lastPlayedTime,
        quality = try { AudioQuality.valueOf(quality) } catch (e: Exception) { AudioQuality.STANDARD },
        size = size,
        bitrate = FormatUtils.normalizeBitrateKbps(format, bitrate),
        sampleRate = sampleRate,
        bitDepth = bitDepth,
        format = format,
        dateModified = dateModified,
        customTitle = customTitle,
        customArtist = customArtist,
        customAlbum = customAlbum,
        customCoverUri = customCoverUri,
        customLyrics = customLyrics,
        metadataVersion = metadataVersion,
        isRemote = isRemote,
        paletteColors = paletteColors,
        generatedColor = generatedColor,
        qualityTag = qualityTag ?: "",
        qualityDetail = qualityDetail ?: "",
        titlePinyin = titlePinyin,
        artistPinyin = artistPinyin,
        originSourceId = originSourceId,
        originProvider = originProvider
    )
}

// True when the URI is a MediaStore audio URI (content://media/external/audio/media/<id>) for this song's id
private fun shouldRepairLegacyLocalUri(songId: Long, uri: Uri): Boolean {
    // Any other scheme or authority, including remote streams, leaves the URI untouched.
    if (uri.scheme != "content" || uri.authority != "media") return false
    val segments = uri.pathSegments
    // Paths longer than four segments still pass if the first four match.
    if (segments.size < 4) return false
    if (segments[0] != "external" || segments[1] != "audio" || segments[2] != "media") return false
    // A non-numeric last segment counts as a non-match rather than an error.
    val mediaId = segments[3].toLongOrNull() ?: return false
    return mediaId == songId
}
