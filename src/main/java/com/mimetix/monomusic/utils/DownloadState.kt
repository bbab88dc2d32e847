/*
 * A download is in exactly one state: idle, downloading with progress and speed text, finished
 * with its file, or failed with a message.
 */
package com.mimetix.monomusic.utils

import java.io.File

sealed class DownloadState {
    object Idle : DownloadState()
    data class Downloading(val progress: Float, val speed: String) : DownloadState()
    data class Finished(val file: File) : DownloadState()
    data class Error(val message: String) : DownloadState()
}
