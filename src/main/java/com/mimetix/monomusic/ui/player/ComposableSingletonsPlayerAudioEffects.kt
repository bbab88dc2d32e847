/*
 * Holds two shared row-scoped composable lambdas, each rendering only the label 恢复默认 (restore
 * defaults).
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPlayerAudioEffectsKt {
    internal val lambda1: @Composable RowScope.() -> Unit = {
        Text("恢复默认")
    }

    /**
     * Same output as lambda1, kept as a separate instance.
     */
    internal val lambda2: @Composable RowScope.() -> Unit = {
        Text("恢复默认")
    }
}
