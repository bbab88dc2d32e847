/*
 * Shows a song's artist on one line at half the content color's alpha. A graphics layer driven by
 * the opacity state adds further fading.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer

import com.mimetix.monomusic.data.Song

@Composable
internal fun QueueArtistText(
    song: Song,
    contentColor: Color,
    opacity: State<Float>,
) {
    Text(
        text = song.artist,
        color = contentColor.copy(alpha = 0.5f),
        maxLines = 1,
        modifier = Modifier.graphicsLayer(
            remember(opacity) {
                QueueArtistGraphicsLayer(
                    opacity,
                )
            }
        ),
    )
}
