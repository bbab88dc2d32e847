/*
 * Shows a song title on one line. The current song uses the theme's primary color and bold weight,
 * and other songs use the content color at normal weight. Alpha comes from the opacity state
 * through a graphics layer.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight

import com.mimetix.monomusic.data.Song

@Composable
internal fun QueueTitleText(
    song: Song,
    isCurrent: Boolean,
    contentColor: Color,
    opacity: State<Float>,
) {
    Text(
        text = song.title,
        color = if (isCurrent) MaterialTheme.colorScheme.primary else contentColor,
        fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1,
        modifier = Modifier.graphicsLayer(
            remember(opacity) {
                QueueTitleGraphicsLayer(
                    opacity,
                )
            }
        ),
    )
}
