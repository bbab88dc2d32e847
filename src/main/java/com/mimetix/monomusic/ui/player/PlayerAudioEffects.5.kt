package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange

@Composable
private fun AudioTabSelector(
    selectedTab: Int,
    onSelect: (Int) -> Unit,
    contentColor: Color
) {
    val tabs = listOf("均衡器", "调节")
    val tabShape = RoundedCornerShape(10.dp)
    val containerShape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(containerShape)
            .background(contentColor.copy(alpha = 0.08f))
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The index passed to onSelect is the tab's position in the list. If selectedTab is
        // outside 0..1, no tab is highlighted.
        tabs.forEachIndexed { index, label ->
            val selected = selectedTab == index
            val bg = if (selected) contentColor.copy(alpha = 0.18f) else Color.Transparent
            val fg = if (selected) contentColor else contentColor.copy(alpha = 0.6f)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(tabShape)
                    .background(bg)
                    .selectable(
                        selected = selected,
                        onClick = { onSelect(index) }
                    )
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = label,
                    color = fg,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
    }
}

private fun formatHzLabel(freqHz: Int): String =
    if (freqHz >= 1000) {
        // For example, 1500 becomes "1.5 kHz" and 999 stays "999 Hz". The default locale may print
        // a comma as the decimal mark.
        String.format("%.1f kHz", freqHz / 1000f)
    } else {
        "$freqHz Hz"
    }

/**
 * Integer division drops the fraction, so 1500 shows as "1k" and 14000 as "14k".
 */
private fun formatHzLabelCompact(freqHz: Int): String =
    if (freqHz >= 1000) "${freqHz / 1000}k" else "$freqHz"

private fun mapPresetName(raw: String): String {
    val lower = raw.trim().lowercase()
    // The first match wins, so the order matters. For example, "Heavy Bass" maps to 重金属, not 低音增强.
    // Unmatched names come back as given, untrimmed.
    return when {
        "normal" in lower || "default" in lower -> "标准"
        "classical" in lower -> "古典"
        "dance" in lower -> "舞曲"
        "flat" in lower -> "平坦"
        "folk" in lower -> "民谣"
        "heavy" in lower || "metal" in lower -> "重金属"
        "hip" in lower && "hop" in lower -> "嘻哈"
        "jazz" in lower -> "爵士"
        "pop" in lower -> "流行"
        "rock" in lower -> "摇滚"
        "electronic" in lower -> "电子"
        "bass" in lower -> "低音增强"
        "treble" in lower -> "高音增强"
        "vocal" in lower -> "人声"
        else -> raw
    }
}

@Composable
private fun VerticalSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            // Measure with width and height swapped so the rotated slider takes vertical space.
            .layout { measurable, constraints ->
                val swappedConstraints = Constraints(
                    minWidth = constraints.minHeight,
                    maxWidth = constraints.maxHeight,
                    minHeight = constraints.minWidth,
                    maxHeight = constraints.maxWidth
                )
                val placeable = measurable.measure(swappedConstraints)
                // Report the swapped size, so the parent gives this slider a tall, narrow slot.
                layout(placeable.height, placeable.width) {
                    // Center the long unrotated slider on the swapped box so the -90° rotation,
                    // which pivots on the slider's center, lands inside it. For a 200×48 slider in
                    // a 48×200 box, x = -76 and y = 76.
                    placeable.place(
                        x = -((placeable.width - placeable.height) / 2),
                        y = -((placeable.height - placeable.width) / 2)
                    )
                }
            }
            .graphicsLayer(rotationZ = -90f),
        enabled = enabled,
        valueRange = valueRange,
    )
}
