package com.mimetix.monomusic.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * App update: fetches the update JSON, downloads the APK and hands it to the installer.
 */
object UpdateManager {
    private const val PREFS_NAME = "monomusic_settings"
    private const val KEY_UPDATE_URL = "update_url"
    const val CHANNEL_ID = "update_channel"

    /**
     * URL of the update JSON, read from the app's preferences ("update_url"). There is no default
     * host: while it is unset, no update is ever found.
     */
    var updateUrl: String? = null

    private val client by lazy { OkHttpClient() }

    /**
     * Returns the server's UpdateInfo (the caller compares its versionCode with the installed
     * one), or null when no URL is set or the server cannot be read.
     */
    suspend fun checkUpdate(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        updateUrl = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_UPDATE_URL, null)
        val url = updateUrl?.takeIf { it.isNotBlank() } ?: return@withContext null
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val json = JSONObject(response.body?.string() ?: return@withContext null)
                UpdateInfo(
                    versionCode = json.getInt("versionCode"),
                    versionName = json.optString("versionName"),
                    updateContent = json.optString("updateContent"),
                    downloadUrl = json.getString("downloadUrl"),
                    forceUpdate = json.optBoolean("forceUpdate", false)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Downloads the APK into the cache folder, emitting progress (0..1) with the speed as text,
     * then Finished with the file, or Error.
     */
    fun downloadApk(context: Context, url: String): Flow<DownloadState> = flow {
        createNotificationChannel(context)
        val file = File(context.cacheDir, "update.apk")
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    emit(DownloadState.Error("HTTP ${response.code}"))
                    return@flow
                }
                val body = response.body ?: run {
                    emit(DownloadState.Error("Empty response"))
                    return@flow
                }
                val total = body.contentLength()
                val startTime = System.currentTimeMillis()
                var lastEmit = 0L
                var read = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n == -1) break
                            output.write(buffer, 0, n)
                            read += n
                            val now = System.currentTimeMillis()
                            // Progress is reported at most every 200 ms.
                            if (now - lastEmit >= 200) {
                                lastEmit = now
                                val seconds = ((now - startTime) / 1000f).coerceAtLeast(0.001f)
                                val speed = FormatUtils.formatFileSize((read / seconds).toLong()) + "/s"
                                val progress = if (total > 0) read.toFloat() / total else 0f
                                emit(DownloadState.Downloading(progress, speed))
                            }
                        }
                    }
                }
            }
            emit(DownloadState.Finished(file))
        } catch (e: Exception) {
            emit(DownloadState.Error(e.message ?: "Download failed"))
        }
    }.flowOn(Dispatchers.IO)

    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW)
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    /**
     * Hands the APK to the system installer through the app's FileProvider.
     */
    fun installApk(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "com.mimetix.monomusic.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
