/*
 * Provides one shared row-scoped composable that lays out a play-arrow icon, an 8 dp gap, then the
 * bold label 播放全部 (play all).
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPlayerComponentsKt {
    /**
     * The RowScope receiver means this runs inside a Row-style slot; the icon has no content
     * description, so the text carries the meaning.
     */
    internal val lambda1: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("播放全部", fontWeight = FontWeight.Bold)
    }
}
