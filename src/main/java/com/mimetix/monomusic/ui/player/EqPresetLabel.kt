/*
 * Renders a preset name as padded label text, bold when selected and normal otherwise.
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class EqPresetLabel(
    private val isSelected: Boolean,
    private val name: String
) {
    @Composable
    operator fun invoke() {
        // The style comes from the current Material theme, and the colour is inherited from the
        // enclosing Surface's content colour.
        Text(
            text = name,
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 6.dp
            ),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
