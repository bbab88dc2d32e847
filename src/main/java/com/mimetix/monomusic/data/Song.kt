package com.mimetix.monomusic.data

import android.net.Uri

/**
 * Equality, hashCode and copy cover every field, so two instances with the same id but different
 * flags or cached tags compare unequal. The generatedColor literal is a Long because it exceeds
 * Int range, and toInt keeps the same 32 bits as a negative Int.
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
