package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mimetix.monomusic.ui.PlayerViewModel

private fun AudioEffectsBottomSheet_wBJOh4Y_reset(
    pv: PlayerViewModel,
    speed: MutableState<Float>,
    pitch: MutableState<Float>,
) {
    // Local state and player are both set to 1f, so the controls and playback agree afterwards.
    speed.value = 1f; pitch.value = 1f
    pv.setPlaybackSpeed(1f); pv.setPlaybackPitch(1f)
}

private fun AudioEffectsBottomSheet_wBJOh4Y_speedSlider(
    current: Float,
    step: Float,
    min: Float,
    max: Float,
    pv: PlayerViewModel,
    speed: MutableState<Float>,
) {
    // Steps from the passed-in current, not from speed.value, then clamps to [min, max] before
    // snapping with min as the base. For example, current 1.0, step 0.25, min 0.25 and max 3 give
    // 0.75 before snapping.
    val v = snapToStep((current - step).coerceIn(min, max), min, step)
    speed.value = v; pv.setPlaybackSpeed(v)
}

/**
 * Only the local state changes here, so the player keeps its old speed until speedReadback or
 * speedApply sends speed.value.
 */
private fun AudioEffectsBottomSheet_wBJOh4Y_speedDecrement(
    step: Float,
    min: Float,
    max: Float,
    speed: MutableState<Float>,
) {
    speed.value = snapToStep((speed.value - step).coerceIn(min, max), min, step)
}

private fun AudioEffectsBottomSheet_wBJOh4Y_speedReadback(
    pv: PlayerViewModel,
    speed: MutableState<Float>,
) {
    pv.setPlaybackSpeed(speed.value)
}

private fun AudioEffectsBottomSheet_wBJOh4Y_speedSnap(
    step: Float,
    min: Float,
    pv: PlayerViewModel,
    speed: MutableState<Float>,
) {
    // Snaps the existing value again without stepping or clamping, then writes it to both the
    // state and the player.
    val v = snapToStep(speed.value, min, step); speed.value = v; pv.setPlaybackSpeed(v)
}

private fun AudioEffectsBottomSheet_wBJOh4Y_speedIncrementSlider(
    current: Float,
    step: Float,
    min: Float,
    max: Float,
    pv: PlayerViewModel,
    speed: MutableState<Float>,
) {
    val v = snapToStep((current + step).coerceIn(min, max), min, step)
    speed.value = v; pv.setPlaybackSpeed(v)
}

private fun AudioEffectsBottomSheet_wBJOh4Y_speedIncrement(
    step: Float,
    min: Float,
    max: Float,
    speed: MutableState<Float>,
) {
    speed.value = snapToStep((speed.value + step).coerceIn(min, max), min, step)
}

private fun AudioEffectsBottomSheet_wBJOh4Y_speedApply(
    pv: PlayerViewModel,
    speed: MutableState<Float>,
) {
    pv.setPlaybackSpeed(speed.value)
}

private fun AudioEffectsBottomSheet_wBJOh4Y_pitchSlider(
    step: Float,
    min: Float,
    max: Float,
    pv: PlayerViewModel,
    pitch: MutableState<Float>,
) {
    val v = snapToStep((pitch.value - step).coerceIn(min, max), min, step)
    pitch.value = v; pv.setPlaybackPitch(v)
}

/**
 * Like speedDecrement, this changes only the pitch state, and pitchReadback or pitchApply sends it
 * to the player.
 */
private fun AudioEffectsBottomSheet_wBJOh4Y_pitchDecrement(
    step: Float,
    min: Float,
    max: Float,
    pitch: MutableState<Float>,
) {
    pitch.value = snapToStep((pitch.value - step).coerceIn(min, max), min, step)
}

private fun AudioEffectsBottomSheet_wBJOh4Y_pitchReadback(
    pv: PlayerViewModel,
    pitch: MutableState<Float>,
) {
    pv.setPlaybackPitch(pitch.value)
}

private fun AudioEffectsBottomSheet_wBJOh4Y_pitchSnap(
    step: Float,
    min: Float,
    pv: PlayerViewModel,
    pitch: MutableState<Float>,
) {
    val v = snapToStep(pitch.value, min, step); pitch.value = v; pv.setPlaybackPitch(v)
}

/**
 * Unlike speedIncrementSlider, this steps from pitch.value rather than from a passed-in value.
 */
private fun AudioEffectsBottomSheet_wBJOh4Y_pitchIncrementSlider(
    step: Float,
    min: Float,
    max: Float,
    pv: PlayerViewModel,
    pitch: MutableState<Float>,
) {
    val v = snapToStep((pitch.value + step).coerceIn(min, max), min, step)
    pitch.value = v; pv.setPlaybackPitch(v)
}

private fun AudioEffectsBottomSheet_wBJOh4Y_pitchIncrement(
    step: Float,
    min: Float,
    max: Float,
    pitch: MutableState<Float>,
) {
    pitch.value = snapToStep((pitch.value + step).coerceIn(min, max), min, step)
}

private fun AudioEffectsBottomSheet_wBJOh4Y_pitchApply(
    pv: PlayerViewModel,
    pitch: MutableState<Float>,
) {
    pv.setPlaybackPitch(pitch.value)
}

@Composable
private fun AudioCard(
    color: Color,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip comes before background so the fill takes the rounded shape. padding comes after border
    // so the content sits inside the outline.
    Column(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(color.copy(alpha = 0.05f))
            .border(0.5.dp, color.copy(alpha = 0.08f), RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
