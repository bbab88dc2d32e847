package com.mimetix.monomusic.utils

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads tags, audio properties and the embedded cover of a local file or a remote (http/https)
 * stream; remote requests carry the Authorization header [AuthenticatorManager] has for the URL.
 */
object Media3MetadataProvider {

    data class Metadata(
        val title: String?,
        val artist: String?,
        val album: String?,
        val durationMs: Long,
        /** bits per second, 0 when unknown */
        val bitrate: Int,
        val sampleRate: Int,
        val bitDepth: Int,
        /** absolute path of the saved embedded cover, null when there is none */
        val coverPath: String?
    )

    /** Returns null when the file cannot be opened or read. */
    suspend fun fetchMetadata(context: Context, path: String): Metadata? = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            if (path.startsWith("http://", true) || path.startsWith("https://", true)) {
                val headers = AuthenticatorManager.getAuthHeader(path)?.let { mapOf("Authorization" to it) } ?: emptyMap()
                retriever.setDataSource(path, headers)
            } else {
                retriever.setDataSource(path)
            }
            fun text(key: Int) = retriever.extractMetadata(key)?.trim()?.takeIf { it.isNotEmpty() }
            fun number(key: Int) = text(key)?.toLongOrNull() ?: 0L
            // The sample rate and bit depth keys exist from Android 12 (API 31) on.
            val newKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            val coverPath = retriever.embeddedPicture?.takeIf { it.isNotEmpty() }?.let { data ->
                val dir = File(context.filesDir, "embedded_covers")
                if (!dir.exists()) dir.mkdirs()
                File(dir, "${path.hashCode()}.jpg").apply { writeBytes(data) }.absolutePath
            }
            Metadata(
                title = text(MediaMetadataRetriever.METADATA_KEY_TITLE),
                artist = text(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                album = text(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                durationMs = number(MediaMetadataRetriever.METADATA_KEY_DURATION),
                bitrate = number(MediaMetadataRetriever.METADATA_KEY_BITRATE).toInt(),
                sampleRate = if (newKeys) number(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE).toInt() else 0,
                bitDepth = if (newKeys) number(MediaMetadataRetriever.METADATA_KEY_BITS_PER_SAMPLE).toInt() else 0,
                coverPath = coverPath
            )
        } catch (e: Exception) {
            null
        } finally {
            try { retriever.release() } catch (_: Exception) {}
        }
    }
}
