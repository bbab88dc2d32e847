package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimetix.monomusic.ui.PlayerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card content of the audio effects sheet: the equalizer header, the enable
// switch, the preset strip and the vertical band sliders.
@Composable
private fun ColumnScope.AudioEffectsCardContent(
    enabled: Boolean,
    color: Color,
    presets: List<String>,
    selectedIndex: Int,
    model: PlayerViewModel,
    scope: CoroutineScope,
    eqEnabled: State<Boolean>,
    freqs: List<Int>,
    gains: SnapshotStateList<Int>,
    minDb: Float,
    maxDb: Float
) {
    // 标题与重置
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "均衡器",
            style = MaterialTheme.typography.labelMedium,
            color = color.copy(alpha = 0.7f)
        )
        val resetGains = remember(freqs, model) {
            {
                // Keeps the current band count when resetting: the gains size, else the freqs
                // size, else 10 bands.
                val count = gains.takeIf { it.isNotEmpty() }?.size
                    ?: freqs.takeIf { it.isNotEmpty() }?.size
                    ?: 10
                gains.clear()
                repeat(count) { gains.add(0) }
                // Zeroes the local gains first, then resets the model and reloads its equalizer
                // info.
                model.resetEq()
                model.refreshEqInfo()
            }
        }
        TextButton(onClick = resetGains) {
            Text("重置")
        }
    }
    Spacer(Modifier.height(8.dp))
    // An unsupported device shows only this notice, with no switch, presets or sliders.
    if (!enabled) {
        Text(
            "当前设备不支持均衡器",
            color = color.copy(alpha = 0.5f),
            fontSize = 12.sp
        )
    } else {
        // 启用开关
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("启用均衡器", color = color)
            val onSwitch = remember(model) { { on: Boolean -> model.setEqEnabled(on) } }
            Switch(checked = eqEnabled.value, onCheckedChange = onSwitch)
        }

        // 预设列表（首项"自定义"）
        val presetItems = listOf("自定义") + presets.map { p -> mapPresetName(p) }
        // Shifts by one because "自定义" sits at index 0; any negative selectedIndex selects that
        // custom entry.
        val selected = if (selectedIndex >= 0) selectedIndex + 1 else 0
        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            contentPadding = PaddingValues(end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            itemsIndexed(presetItems) { index, _ ->
                presetItemContent(presetItems, selected, model, scope, color, eqEnabled, index)
            }
        }

        Spacer(Modifier.height(12.dp))
        // 频带竖向滑条：仅在启用且为自定义预设时可调
        val sliderEnabled = eqEnabled.value && selectedIndex < 0
        val labelColor = if (sliderEnabled) color else color.copy(alpha = 0.4f)
        // 单行横向均分，无需滚动
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
            gains.forEachIndexed { i, g ->
                val label = freqs.getOrNull(i)?.let { fq -> formatHzLabelCompact(fq) } ?: ((i + 1).toString())
                // Gains are shown in hundredths, so g = -350 reads "-3.5dB", while the slider uses
                // the raw value against minDb..maxDb.
                val v = (g / 100f)
                val full = String.format("%.1f", v) + "dB"
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // 文本在滑条上方
                    Text(full, color = labelColor, fontSize = 9.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Spacer(Modifier.height(4.dp))
                    // 垂直滑条：约束尺寸并裁剪
                    Box(modifier = Modifier.clipToBounds(), contentAlignment = Alignment.TopStart) {
                        val coerced = g.toFloat().coerceIn(minDb, maxDb)
                        // Keyed on sliderEnabled so a lambda built under an earlier state is not
                        // reused; the value is truncated to an Int, so 12.9 stores 12.
                        val onSlider = remember(sliderEnabled, i) { { value: Float -> if (sliderEnabled) { gains[i] = value.toInt() } } }
                        VerticalSlider(value = coerced, onValueChange = onSlider, range = minDb..maxDb, enabled = sliderEnabled, modifier = Modifier.height(120.dp).width(18.dp))
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(label, color = labelColor, fontSize = 9.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
    }

}

/**
 * One preset button; a click launches the preset change in the given scope.
 */
@Composable
private fun presetItemContent(
    presetItems: List<String>,
    selected: Int,
    model: PlayerViewModel,
    scope: CoroutineScope,
    color: Color,
    eqEnabled: State<Boolean>,
    index: Int
) {
    val isSelected = index == selected
    OutlinedButton(
        onClick = { scope.launch { model.selectEqPreset(if (index == 0) null else index - 1) } },
        border = BorderStroke(1.dp, color.copy(alpha = 0.3f)),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // Selected text is black; the rest are white when the equalizer is on, dimmed otherwise.
        Text(
            text = presetItems[index],
            color = if (isSelected) Color.Black else if (eqEnabled.value) Color.White else color.copy(alpha = 0.6f)
        )
    }
}
