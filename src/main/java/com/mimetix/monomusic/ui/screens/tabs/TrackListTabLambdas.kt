package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.TabPosition
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object TrackListTabLambdas {

    internal val `lambda-113681276`: @Composable () -> Unit = {
    }

    /**
     * Receives the tab positions but emits nothing.
     */
    internal val `lambda-1940607549`: @Composable (List<TabPosition>) -> Unit = {
    }

    /**
     * Icon-only content, so its content description is the sole accessible label for locating the
     * current track.
     */
    internal val `lambda-1902846238`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MyLocation,
            contentDescription = "定位当前播放",
            modifier = Modifier.size(18.dp)
        )
    }
}
