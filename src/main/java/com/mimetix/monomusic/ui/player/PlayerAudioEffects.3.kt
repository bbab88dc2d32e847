package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimetix.monomusic.ui.PlayerViewModel

// Part of the audio effects bottom sheet's content: the playback speed, pitch and
// lock rows, with their buttons and sliders. Members used here but declared elsewhere:
//   fun snapToStep(value: Float, min: Float, step: Float): Float
//   fun isLocked(state: State<Boolean>): Boolean
//   fun readSpeed(state: MutableState<Float>): Float
//   fun writeSpeed(state: MutableState<Float>, value: Float)
//   fun readVolume(state: MutableState<Float>): Float
//   fun writeVolume(state: MutableState<Float>, value: Float)
//   fun RepeatIconButton(onTap: () -> Unit, onRepeat: () -> Unit, onRelease: () -> Unit, enabled: Boolean, icon: ImageVector, contentDescription: String, tint: Color)
//   fun resetAudioEffects(model: PlayerViewModel, speed: MutableState<Float>, volume: MutableState<Float>)
//   fun speedStepDown(snapped: Float, step: Float, min: Float, max: Float, model: PlayerViewModel, speed: MutableState<Float>)
//   fun speedRepeatTick(step: Float, min: Float, max: Float, speed: MutableState<Float>)
//   fun speedCommit(model: PlayerViewModel, speed: MutableState<Float>)
//   fun speedFinished(min: Float, step: Float, model: PlayerViewModel, speed: MutableState<Float>)
//   fun speedStepUp(snapped: Float, step: Float, min: Float, max: Float, model: PlayerViewModel, speed: MutableState<Float>)
//   fun speedRepeatUpTick(step: Float, min: Float, max: Float, speed: MutableState<Float>)
//   fun speedCommitUp(model: PlayerViewModel, speed: MutableState<Float>)
//   fun volumeStepDown(step: Float, min: Float, max: Float, model: PlayerViewModel, volume: MutableState<Float>)
//   fun volumeRepeatTick(step: Float, min: Float, max: Float, volume: MutableState<Float>)
//   fun volumeCommit(model: PlayerViewModel, volume: MutableState<Float>)
//   fun volumeFinished(min: Float, step: Float, model: PlayerViewModel, volume: MutableState<Float>)
//   fun volumeStepUp(step: Float, min: Float, max: Float, model: PlayerViewModel, volume: MutableState<Float>)
//   fun volumeRepeatUpTick(step: Float, min: Float, max: Float, volume: MutableState<Float>)
//   fun volumeCommitUp(model: PlayerViewModel, volume: MutableState<Float>)
@Composable
private fun ColumnScope.AudioEffectsColumnContent(
    min: Float,
    max: Float,
    step: Float,
    volume: Float,
    volumeMin: Float,
    volumeMax: Float,
    volumeStep: Float,
    color: Color,
    speed: MutableState<Float>,
    volumeState: MutableState<Float>,
    model: PlayerViewModel,
    speedSteps: Int,
    locked: State<Boolean>,
    volumeSteps: Int,
) {
    // 标题 + 重置按钮
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("播放调节", color = color.copy(alpha = 0.7f), style = MaterialTheme.typography.labelMedium)
        // Reset gets both local states as well as the model.
        TextButton(
            onClick = remember(speed, volumeState, model) { { resetAudioEffects(model, speed, volumeState) } },
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
        ) { Text("重置") }
    }
    Spacer(Modifier.height(8.dp))

    // 倍速 + 音调 + 音调锁定
        val snapped = snapToStep(readSpeed(speed).coerceIn(min, max), min, step)
        // The shown speed is first clamped into min..max, then snapped to the step grid. The
        // label, slider and button limits therefore all read one value. "%.2f" shows 1.25 as
        // "1.25x".
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("倍速", color = color.copy(alpha = 0.9f))
            Text("%.2f".format(snapped) + "x", color = color, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tap steps once from the snapped value and gets the model. Repeat ticks change only
            // the local speed state, and release passes the result to the model. onTap is keyed on
            // snapped so a tap never steps from an old value. The 0.0001f margin in enabled keeps
            // a float that lands just off min from leaving the button on.
            RepeatIconButton(
                onTap = remember(snapped, speed, model) { { speedStepDown(snapped, step, min, max, model, speed) } },
                onRepeat = remember(speed) { { speedRepeatTick(step, min, max, speed) } },
                onRelease = remember(model, speed) { { speedCommit(model, speed) } },
                enabled = snapped > min + 0.0001f,
                icon = Icons.Default.Remove,
                contentDescription = "倍速减",
                tint = color,
            )
            // Dragging writes only the snapped value into local state. The model is handed the
            // speed only in onValueChangeFinished, once the drag ends.
            Slider(
                value = snapped,
                onValueChange = remember(speed) { { v: Float -> writeSpeed(speed, snapToStep(v, min, step)) } },
                modifier = Modifier.weight(1f),
                valueRange = min..max,
                onValueChangeFinished = remember(speed, model) { { speedFinished(min, step, model, speed) } },
                steps = speedSteps,
            )
            // This mirrors the minus button: tap steps from snapped, repeat changes local state
            // only, release commits to the model. It is disabled within 0.0001f of max.
            RepeatIconButton(
                onTap = remember(snapped, speed, model) { { speedStepUp(snapped, step, min, max, model, speed) } },
                onRepeat = remember(speed) { { speedRepeatUpTick(step, min, max, speed) } },
                onRelease = remember(model, speed) { { speedCommitUp(model, speed) } },
                enabled = snapped < max - 0.0001f,
                icon = Icons.Default.Add,
                contentDescription = "倍速加",
                tint = color,
            )
        }

        Spacer(Modifier.height(10.dp))
        // Pitch is clamped and snapped the same way, but from the volume argument rather than from
        // volumeState.
        val volumeSnapped = snapToStep(volume.coerceIn(volumeMin, volumeMax), volumeMin, volumeStep)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("音调", color = color.copy(alpha = 0.9f))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The value dims to alpha 0.4 while locked, matching the disabled controls below
                // it.
                Text(
                    "%.2f".format(volumeSnapped) + "x",
                    color = if (isLocked(locked)) color.copy(alpha = 0.4f) else color,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(8.dp))
                Text("锁定", color = color.copy(alpha = 0.7f), fontSize = 12.sp)
                // Toggling calls the model directly and does not touch the local pitch state.
                Switch(
                    checked = isLocked(locked),
                    onCheckedChange = remember(model) { { on -> model.setPitchLocked(on) } },
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While pitch lock is on, both pitch buttons and the slider are disabled. Their limits
            // read volumeState directly, not the snapped value as the speed buttons do.
            RepeatIconButton(
                onTap = remember(volumeState, model) { { volumeStepDown(volumeStep, volumeMin, volumeMax, model, volumeState) } },
                onRepeat = remember(volumeState) { { volumeRepeatTick(volumeStep, volumeMin, volumeMax, volumeState) } },
                onRelease = remember(model, volumeState) { { volumeCommit(model, volumeState) } },
                enabled = !isLocked(locked) && readVolume(volumeState) > volumeMin + 0.0001f,
                icon = Icons.Default.Remove,
                contentDescription = "音调减",
                tint = color,
            )
            // As with speed, each drag move writes only local state, and the model gets the value
            // in onValueChangeFinished.
            Slider(
                value = volumeSnapped,
                onValueChange = remember(volumeState) { { v: Float -> writeVolume(volumeState, snapToStep(v, volumeMin, volumeStep)) } },
                modifier = Modifier.weight(1f),
                enabled = !isLocked(locked),
                valueRange = volumeMin..volumeMax,
                onValueChangeFinished = remember(volumeState, model) { { volumeFinished(volumeMin, volumeStep, model, volumeState) } },
                steps = volumeSteps,
            )
            // This mirrors the pitch minus button and is also disabled while locked.
            RepeatIconButton(
                onTap = remember(volumeState, model) { { volumeStepUp(volumeStep, volumeMin, volumeMax, model, volumeState) } },
                onRepeat = remember(volumeState) { { volumeRepeatUpTick(volumeStep, volumeMin, volumeMax, volumeState) } },
                onRelease = remember(model, volumeState) { { volumeCommitUp(model, volumeState) } },
                enabled = !isLocked(locked) && readVolume(volumeState) < volumeMax - 0.0001f,
                icon = Icons.Default.Add,
                contentDescription = "音调加",
                tint = color,
            )
        }
}
