/*
 * On disposal, clears the view's keep-screen-on flag, but only when this effect was created with
 * shouldKeepScreenOn true.
 */
package com.mimetix.monomusic.ui.screens

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(
    private val shouldKeepScreenOn: Boolean,
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        if (shouldKeepScreenOn) {
            view.setKeepScreenOn(false)
        }
    }
}
