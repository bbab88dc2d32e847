/*
 * Provides one shared composable that draws a 24 dp play-arrow icon.
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPlayerLyricsKt {
    /**
     * No content description is set, so accessibility relies on the caller; unlike the other
     * lambdas it needs no receiver scope.
     */
    internal val lambda1: @Composable () -> Unit = {
        Icon(
            Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }
}
