package com.mimetix.monomusic.data.datasource

import android.util.Log

import com.mimetix.monomusic.data.subsonic.SubsonicManager
import com.mimetix.monomusic.utils.SettingsManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher, so onProgress is called from a background thread. It ends with
 * exactly one call with finished = true, even when no source is enabled.
 */
suspend fun SubsonicDataSource.syncByAlbums(
    albumType: String,
    maxAlbums: Int,
    onProgress: (albums: Int, songs: Int, finished: Boolean) -> Unit
) = withContext(Dispatchers.IO) {
    val sources = SettingsManager.subsonicSources.value.filter { it.enabled }
    Log.d("SubsonicSync", "syncByAlbums: 启用的源数量=${sources.size}")
    if (sources.isEmpty()) {
        onProgress(0, 0, true)
        return@withContext
    }

    var albumCount = 0
    var songCount = 0

    // maxAlbums applies to each source, so the total can reach sources × maxAlbums. If one
    // source's album list fails, it is logged and the loop moves on to the next source.
    for (source in sources) {
        val service = SubsonicManager.getService(source)
        Log.d("SubsonicSync", "开始同步源: ${source.url}")

        // 1. 获取专辑列表
        val albumListResult = service.getAlbumList2(albumType, maxAlbums)
        if (albumListResult.isSuccess) {
            val albumList = albumListResult.getOrNull()
            Log.d("SubsonicSync", "专辑接口返回值${albumList}")
            val albums = albumList?.album ?: emptyList()
            Log.d("SubsonicSync", "获取到 ${albums.size} 个专辑")

            // albumCount also counts albums whose detail request failed or returned no songs.
            for (album in albums) {
                // 2. 获取每个专辑的完整信息（含歌曲列表）
                val albumDetailResult = service.getAlbum(album.id)
                if (albumDetailResult.isSuccess) {
                    val albumDetail = albumDetailResult.getOrNull()
                    val songs = albumDetail?.song
                    if (albumDetail != null && songs != null) {
                        val songDTOs = SubsonicManager.toSongs(songs, source, albumDetail.name)
                        saveSubsonicSongs(songDTOs, source)
                        // Counts the raw songs returned, not the size of songDTOs.
                        songCount += songs.size
                    }
                } else {
                    Log.e("SubsonicSync", "获取专辑 ${album.id} 失败: ${albumDetailResult.exceptionOrNull()?.message}")
                }
                // 汇报进度
                albumCount++
                onProgress(albumCount, songCount, false)
            }
        } else {
            Log.e("SubsonicSync", "getAlbumList2 失败: ${albumListResult.exceptionOrNull()?.message}")
        }
    }
    Log.d("SubsonicSync", "同步完成: $albumCount 专辑, $songCount 歌曲")
    onProgress(albumCount, songCount, true)
}
