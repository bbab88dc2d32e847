package com.mimetix.monomusic.ui

import android.net.Uri

import com.mimetix.monomusic.data.Song

/**
 * 处理外部传入的音频 URI：作为单曲播放列表播放，并跳转到播放页
 */
internal suspend fun MusicViewModel.playExternalUri(uri: Uri, mimeType: String?, displayName: String?) {
    // 由 URI 派生的负数 ID，避免与本地曲库的 ID 冲突
    val id = -(uri.toString().hashCode().toLong().coerceAtLeast(0) + 1_000_000)
    // A non-null MIME type becomes the format as is; otherwise the path's extension, or "mp3" when
    // there is no dot or no path.
    val ext = mimeType
        ?: uri.lastPathSegment?.substringAfterLast('.', "mp3")
        ?: "mp3"
    val title = displayName ?: uri.lastPathSegment ?: "外部音频"

    val externalSong = Song(
        id = id,
        title = title,
        artist = "外部文件",
        album = "外部文件",
        duration = 0L,
        filePath = uri,
        format = ext
    )

    // Replaces the current queue with just this song and plays it.
    musicController.setPlaylistAndPlay(listOf(externalSong), 0)
    _navigationEvent.send(MusicViewModel.NavigationEvent.ToPlayer)
}
