/*
 * Pings the Subsonic server, clears the shared testing flag, then shows a short toast naming the
 * server type on success or a long toast with the error message on failure.
 */
package com.mimetix.monomusic.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mimetix.monomusic.data.subsonic.SubsonicService

internal class SubsonicPingTest(
    private val service: SubsonicService,
    private val isTesting: MutableState<Boolean>,
    private val context: Context
) {
    suspend fun run() {
        val result = service.ping()
        // The flag is cleared before either toast, on both outcomes.
        isTesting.value = false
        if (result.isSuccess) {
            val serverInfo = result.getOrThrow()
            // A null openSubsonic value counts as Legacy, the same as false.
            val serverType = if (serverInfo.openSubsonic == true) "OpenSubsonic" else "Legacy Subsonic"
            Toast.makeText(context, "连接成功: $serverType", Toast.LENGTH_SHORT).show()
        }
        // This is non-null only when the ping failed, so exactly one of the two toasts is shown.
        result.exceptionOrNull()?.let { error ->
            Toast.makeText(context, "连接失败: ${error.message}", Toast.LENGTH_LONG).show()
        }
    }
}
