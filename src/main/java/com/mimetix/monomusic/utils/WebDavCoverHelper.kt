package com.mimetix.monomusic.utils

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

object WebDavCoverHelper {
    private val IMAGE_EXTENSIONS = listOf("jpg", "jpeg", "png", "")
    private val COMMON_NAMES = listOf("cover", "folder", "album", "front")
    private val SUB_FOLDERS = listOf("Artwork", "Covers", "Scans")
    
    // Cache of directory cover lookups
    // Key: remote directory URL, Value: URL of the found cover, or "NONE" if none was found
    private val directoryCoverCache = ConcurrentHashMap<String, String>()

    suspend fun fetchAndCacheCover(
        context: Context,
        songPath: String // Full WebDAV URL
    ): String? = withContext(Dispatchers.IO) {
        val cacheDir = File(context.cacheDir, "music_covers")
        if (!cacheDir.exists()) cacheDir.mkdirs()

        val directoryPrefix = songPath.substringBeforeLast("/") + "/"
        val songFileName = songPath.substringAfterLast("/")
        val baseNameWithoutExt = songFileName.substringBeforeLast(".")

        // 1. Try song-name based cover: [Base].[Ext]
        val songSpecificFile = File(cacheDir, "song_cover_${songPath.hashCode()}.jpg")
        if (songSpecificFile.exists() && songSpecificFile.length() > 0) {
            return@withContext songSpecificFile.absolutePath
        }

        for (ext in IMAGE_EXTENSIONS) {
            val coverUrl = "$directoryPrefix$baseNameWithoutExt.$ext"
            if (tryDownload(coverUrl, songSpecificFile)) {
                return@withContext songSpecificFile.absolutePath
            }
        }

        // 2. Try directory shared cover
        val cachedDirCoverUrl = directoryCoverCache[directoryPrefix]
        val directoryCoverFile = File(cacheDir, "folder_cover_${directoryPrefix.hashCode()}.jpg")
        
        if (cachedDirCoverUrl != null) {
            if (cachedDirCoverUrl == "NONE") return@withContext null
            if (directoryCoverFile.exists() && directoryCoverFile.length() > 0) {
                return@withContext directoryCoverFile.absolutePath
            }
            return@withContext if (tryDownload(cachedDirCoverUrl, directoryCoverFile)) {
                directoryCoverFile.absolutePath
            } else {
                null
            }
        }

        // Search for directory cover if not in cache
        if (directoryCoverFile.exists() && directoryCoverFile.length() > 0) {
            // An existing file is not reused here; the search below refreshes it
        }

        // Strategy A: Common names in same folder
        for (name in COMMON_NAMES) {
            for (ext in IMAGE_EXTENSIONS) {
                val url = "$directoryPrefix$name.$ext"
                if (tryDownload(url, directoryCoverFile)) {
                    directoryCoverCache[directoryPrefix] = url
                    return@withContext directoryCoverFile.absolutePath
                }
            }
        }

        // Strategy B: Common sub-folders
        for (sub in SUB_FOLDERS) {
            for (name in COMMON_NAMES) {
                for (ext in IMAGE_EXTENSIONS) {
                    val url = "$directoryPrefix$sub/$name.$ext"
                    if (tryDownload(url, directoryCoverFile)) {
                        directoryCoverCache[directoryPrefix] = url
                        return@withContext directoryCoverFile.absolutePath
                    }
                }
            }
        }

        // Mark as failed/none so we don't keep searching
        directoryCoverCache[directoryPrefix] = "NONE"
        return@withContext null
    }

    private suspend fun tryDownload(url: String, targetFile: File): Boolean {
        return try {
            val request = Request.Builder()
                .url(url)
                .build()
            
            WebDavManager.sharedClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use false
                val body = response.body ?: return@use false
                
                FileOutputStream(targetFile).use { output ->
                    body.byteStream().copyTo(output)
                }
                true
            }
        } catch (_: Exception) {
            // A copy cut off midway would otherwise be taken for a whole cover later.
            targetFile.delete()
            false
        }
    }
}
