/*
 * Reacts to update-download states by writing shared Compose state for the UI. While a download
 * runs in the background, it also mirrors progress in notification 1001. Finished and Error both
 * reset the downloading flags and remove that notification. Only Finished starts the APK install
 * and clears the view model's update info.
 */
package com.mimetix.monomusic

import android.app.NotificationManager
import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationCompat
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.utils.DownloadState
import com.mimetix.monomusic.utils.UpdateManager
import kotlinx.coroutines.flow.FlowCollector

class DownloadStateCollector(
    private val context: Context,
    private val notificationManager: NotificationManager,
    private val viewModel: MusicViewModel,
    private val downloadProgress: MutableFloatState,
    private val downloadSpeed: MutableState<String>,
    private val isBackgroundDownload: MutableState<Boolean>,
    private val isDownloading: MutableState<Boolean>
) : FlowCollector<DownloadState> {
    override suspend fun emit(state: DownloadState) {
        when (state) {
            is DownloadState.Downloading -> {
                // Progress is a fraction. For example, 0.427 times 100 becomes 42 after toInt, and
                // that value is used in both the text and the bar, whose maximum is 100.
                downloadProgress.floatValue = state.progress
                downloadSpeed.value = state.speed
                if (isBackgroundDownload.value) {
                    val builder = NotificationCompat.Builder(context, UpdateManager.CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle("MonoMusic 正在更新")
                        .setContentText("下载进度: ${(state.progress * 100).toInt()}% - ${state.speed}")
                        .setProgress(100, (state.progress * 100).toInt(), false)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                    // Posting under the same id replaces the earlier notification instead of
                    // adding another one, and setOnlyAlertOnce keeps the repeated updates silent.
                    notificationManager.notify(1001, builder.build())
                }
            }
            is DownloadState.Finished -> {
                notificationManager.cancel(1001)
                UpdateManager.installApk(context, state.file)
                isDownloading.value = false
                isBackgroundDownload.value = false
                viewModel.clearUpdateInfo()
            }
            is DownloadState.Error -> {
                // Error resets the same flags as Finished but neither installs anything nor clears
                // the update info.
                isDownloading.value = false
                isBackgroundDownload.value = false
                notificationManager.cancel(1001)
            }
            else -> {}
        }
    }
}
