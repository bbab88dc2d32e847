/*
 * Downloads a remote song into app-specific external storage and records its local path in the
 * database. downloadSong runs on the IO dispatcher and builds the file name from the song id and
 * the URL's extension. It claims the id in a shared synchronized set, so a second call for the
 * same song returns at once. It then streams the response into a ".part" file, renames it, and
 * calls updateDatabasePath, releasing the id in finally.
 */
package com.mimetix.monomusic.utils

import android.content.Context
import android.util.Log
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.db.AppDatabase
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object MusicDownloadManager {
    private const val TAG = "DownloadManager"
    /**
     * Ids of songs with a download in progress, shared by all callers; each id is removed in
     * finally once its download ends.
     */
    private val downloadingJobs = Collections.synchronizedSet<Long>(mutableSetOf())

    suspend fun downloadSong(context: Context, song: Song): Boolean = withContext(Dispatchers.IO) {
        // A song with a null path, or one that isn't remote, yields false before any file or
        // database work.
        val remoteUrl = song.path ?: return@withContext false
        if (!song.isRemote) return@withContext false

        // 确保下载目录存在
        val downloadDir = File(context.getExternalFilesDir(null), "downloads")
        if (!downloadDir.exists()) downloadDir.mkdirs()

        // Taken from the last path segment, without the query: ".../track.flac?x=1" gives "flac",
        // and a segment with no dot falls back to "mp3".
        val extension = remoteUrl.substringBefore('?').substringAfterLast('/').substringAfterLast(".", "mp3")
        val localFile = File(downloadDir, "${song.id}.$extension")
        // Written here first and renamed when complete, so localFile only ever holds a whole track.
        val partFile = File(downloadDir, "${song.id}.$extension.part")

        // 已经在下载中或已下载
        // add claims the id in one step, so only one call downloads a song at a time.
        if ((localFile.exists() && localFile.length() > 0) || !downloadingJobs.add(song.id)) {
            // When the file is present, only the stored path is refreshed. Otherwise another call
            // holds the id, and true is returned without waiting for that download to finish.
            if (localFile.exists() && localFile.length() > 0) {
                // 文件已存在，更新数据库并返回
                updateDatabasePath(context, song.id, localFile.absolutePath)
                return@withContext true
            }
            return@withContext true
        }

        try {
            val authHeader = AuthenticatorManager.getAuthHeader(remoteUrl)
            val requestBuilder = Request.Builder().url(remoteUrl)
            if (authHeader != null) {
                requestBuilder.addHeader("Authorization", authHeader)
            }

            val response = WebDavManager.sharedClient.newCall(requestBuilder.build()).execute()
            response.use {
                if (!response.isSuccessful) {
                    Log.e(TAG, "下载 HTTP 错误: ${response.code} for ${song.title}")
                    // Returning inside use still closes the response, and finally still frees the
                    // id; no part file exists yet at this point.
                    return@withContext false
                }

                val body = response.body ?: return@withContext false

                FileOutputStream(partFile).use { out ->
                    body.byteStream().use { input ->
                        input.copyTo(out)
                    }
                }
                if (!partFile.renameTo(localFile)) return@withContext false
            }

            // 下载完成，更新数据库将本地路径写入数据库
            updateDatabasePath(context, song.id, localFile.absolutePath)
            Log.d(TAG, "歌曲下载成功: ${song.title} -> ${localFile.absolutePath}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "下载失败: ${song.title}", e)
            // 清理失败的文件
            if (localFile.exists()) localFile.delete()
            partFile.delete()
            false
        } finally {
            downloadingJobs.remove(song.id)
        }
    }

    /**
     * Called both after a fresh download and when the file already exists, so the database path
     * always points at localFile.
     */
    private suspend fun updateDatabasePath(context: Context, songId: Long, localPath: String) {
        val db = AppDatabase.getDatabase(context)
        db.songDao().updateSongLocalPath(songId, localPath)
    }
}
