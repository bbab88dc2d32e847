package com.mimetix.monomusic.player

import androidx.media3.session.MediaController
import kotlinx.coroutines.delay

internal suspend fun fadeVolumeSteps(ctrl: MediaController, toVolume: Float, onComplete: () -> Unit) {
    val fromVolume = ctrl.volume
    val steps = 20
    val stepTime = 20L // 20 * 20ms = 400ms total fade duration
    // Negative when fading down; the last step lands on toVolume.
    val delta = (toVolume - fromVolume) / steps
    for (i in 1..steps) {
        delay(stepTime)
        ctrl.volume = (fromVolume + delta * i).coerceIn(0f, 1f)
    }
    // Skipped if the coroutine is cancelled during a delay.
    onComplete()
}
