/*
 * Defines one Room row in the "songs" table per track, holding its file location, user state,
 * audio properties, optional user-edited metadata and source tracking. Fields without defaults,
 * such as path, contentUri, dateModified and the audio properties, must be supplied on every
 * construction.
 */
package com.mimetix.monomusic.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "songs")
data class SongEntity(
    @PrimaryKey val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val duration: Long,

    // 💡 1. 物理路径
    val path: String,

    val contentUri: String,
    val albumArtUri: String?,

    // 💡 2. 用户偏好与状态
    val isFavorite: Boolean = false,
    val isAvailable: Boolean = true,  // 默认可用
    val isBlacklisted: Boolean = false, // 默认不拉黑
    val lyricOffset: Long = 0L, // 默认无偏移
    val lastPlayedTime: Long = 0,
    val dateModified: Long,

    // 💡 3. 音频属性
    val quality: String,
    val size: Long,
    val bitrate: Int,
    val sampleRate: Int,
    val bitDepth: Int,
    val format: String,
    val fileSize: Long,

    // 💡 4. 自定义元数据区
    val customTitle: String? = null,
    val customArtist: String? = null,
    val customAlbum: String? = null,
    val customCoverUri: String? = null,
    val customLyrics: String? = null,
    val metadataVersion: Int = 0,
    val isRemote: Boolean = false,
    val paletteColors: String? = null,
    val generatedColor: Int = 0,
    val qualityTag: String? = null,
    val qualityDetail: String? = null,
    val titlePinyin: String? = null,
    val artistPinyin: String? = null,
    // 💡 5. 来源归属追踪
    val originSourceId: String? = null,
    val originProvider: String? = null
)
