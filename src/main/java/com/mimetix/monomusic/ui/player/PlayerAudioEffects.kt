package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimetix.monomusic.ui.PlayerViewModel
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, FlowPreview::class)
@Composable
fun AudioEffectsBottomSheet(
    playerViewModel: PlayerViewModel,
    onDismiss: () -> Unit,
    minSheetHeightPx: Int = 0,
    onMeasureEqHeight: (Int) -> Unit = {},
    contentColor: Color = Color.White,
    containerColor: Color = Color(0xFF151515)
) {
    val eqInfo by playerViewModel.eqInfo.collectAsState()
    val eqEnabled by playerViewModel.eqEnabled.collectAsState()
    val speed by playerViewModel.playbackSpeed.collectAsState()
    val pitch by playerViewModel.playbackPitch.collectAsState()
    val pitchLocked by playerViewModel.pitchLocked.collectAsState()
    val scope = rememberCoroutineScope()
    val bandLevels = remember { mutableStateListOf<Int>() }

    val eqAvailable = eqInfo?.available == true
    // -1 means no preset is selected, which is the custom mode checked with >= 0 below.
    val selectedPreset = eqInfo?.currentPreset ?: -1
    val presets = eqInfo?.presets ?: emptyList()
    val bandFreqs = eqInfo?.bandFreqs ?: emptyList()
    val bandMinMb = eqInfo?.minLevel ?: 0f
    val bandMaxMb = eqInfo?.maxLevel ?: 0f

    var selectedTab by remember { mutableStateOf(0) }
    // Tallest height the sheet has reached, so it doesn't shrink when switching tabs
    var sheetHeightPx by remember { mutableStateOf(0) }
    var eqHeightPx by remember { mutableStateOf(minSheetHeightPx) }

    val density = LocalDensity.current
    val sheetMinHeight = with(density) { sheetHeightPx.toDp() }
    // Never below the caller-supplied minimum, even before the tab is measured.
    val eqMinHeight = with(density) { max(eqHeightPx, minSheetHeightPx).toDp() }

    val sheetModifier = Modifier
        .onSizeChanged { size ->
            if (size.height > sheetHeightPx) {
                sheetHeightPx = size.height
            }
        }
        .then(if (sheetHeightPx > 0) Modifier.heightIn(min = sheetMinHeight) else Modifier)

    // Only the equalizer tab reports its height
    val eqMeasureModifier = if (selectedTab == 0) {
        Modifier.onSizeChanged { size ->
            eqHeightPx = size.height
            // Reports every size change of the equalizer tab, including growth caused by its own
            // minimum height.
            onMeasureEqHeight(size.height)
        }
    } else {
        Modifier
    }

    LaunchedEffect(Unit) {
        playerViewModel.refreshEqInfo()
    }

    // Overwrites local levels whenever eqInfo changes, so edits not yet sent are replaced by the
    // reported values.
    LaunchedEffect(eqInfo) {
        bandLevels.clear()
        bandLevels.addAll(eqInfo?.bandLevels ?: emptyList())
    }

    // Custom band levels are pushed only while no preset is selected
    LaunchedEffect(eqAvailable, eqEnabled, selectedPreset) {
        // Changing any key cancels the collector, so a pending debounced push is dropped the
        // moment a preset is selected or the equalizer is turned off.
        if (!eqAvailable || !eqEnabled || selectedPreset >= 0) return@LaunchedEffect
        // The list is copied so each emission is a stable value compared by equality. The first
        // emission also resends the current levels 150 ms after this effect starts or restarts.
        snapshotFlow { bandLevels.toList() }
            .debounce(150L)
            .collect { levels -> playerViewModel.setEqBandLevels(levels) }
    }

    val speedMin = 0.5f
    val speedMax = 2.0f
    val speedStep = 0.05f
    val pitchMin = 0.5f
    val pitchMax = 2.0f
    val pitchStep = 0.05f
    // Slider counts only the stops between the endpoints. The 1.5 span divided by 0.05 gives 30
    // intervals, so 29 steps. The pitch slider reuses this count, which holds only while its range
    // and step match speed's.
    val sliderSteps = ((speedMax - speedMin) / speedStep).toInt() - 1

    var localSpeed by remember(speed) { mutableStateOf(snapToStep(speed, speedMin, speedStep)) }
    var localPitch by remember(pitch) { mutableStateOf(snapToStep(pitch, pitchMin, pitchStep)) }
    // While pitch is locked, 1 is shown and localPitch is kept, so unlocking restores the earlier
    // value.
    val effectivePitch = if (pitchLocked) 1f else localPitch

    LaunchedEffect(speed) {
        localSpeed = snapToStep(speed, speedMin, speedStep)
    }

    LaunchedEffect(pitch) {
        localPitch = snapToStep(pitch, pitchMin, pitchStep)
    }

    // Sends a speed only after 120 ms with no slider movement. The first emission resends the
    // current value when the sheet opens.
    LaunchedEffect(Unit) {
        snapshotFlow { localSpeed }
            .debounce(120L)
            .collect { value -> playerViewModel.setPlaybackSpeed(value) }
    }

    // Sends a pitch only after 120 ms with no slider movement. The first emission resends the
    // current value when the sheet opens.
    LaunchedEffect(Unit) {
        snapshotFlow { localPitch }
            .debounce(120L)
            .collect { value -> playerViewModel.setPlaybackPitch(value) }
    }

    // Skipping the partial state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = containerColor,
        contentColor = contentColor,
        dragHandle = { BottomSheetDefaults.DragHandle(color = contentColor.copy(alpha = 0.4f)) }
    ) {
        Column(
            modifier = sheetModifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            TabRow(
                selectedTabIndex = selectedTab,
                containerColor = Color.Transparent,
                contentColor = contentColor
            ) {
                Tab(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    text = { Text("Equalizer") }
                )
                Tab(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    text = { Text("Speed & Pitch") }
                )
            }

            Spacer(Modifier.height(12.dp))

            if (selectedTab == 0) {
                Column(modifier = eqMeasureModifier.heightIn(min = eqMinHeight)) {
                    if (!eqAvailable) {
                        Text(text = "Equalizer unavailable", color = contentColor)
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(text = "Enabled", color = contentColor)
                            Switch(
                                checked = eqEnabled,
                                onCheckedChange = { playerViewModel.setEqEnabled(it) }
                            )
                        }

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            presets.forEachIndexed { index, name ->
                                FilterChip(
                                    selected = index == selectedPreset,
                                    onClick = { scope.launch { playerViewModel.setEqPreset(index) } },
                                    enabled = eqEnabled,
                                    label = { Text(name) }
                                )
                            }
                        }

                        Spacer(Modifier.height(12.dp))

                        Equalizer(
                            bandFreqs = bandFreqs,
                            bandLevels = bandLevels,
                            disabled = !eqEnabled,
                            bandMinMb = bandMinMb,
                            bandMaxMb = bandMaxMb,
                            onCommit = { levels -> playerViewModel.setEqBandLevels(levels) }
                        )
                    }
                }
            } else {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // %.2f uses the default locale, so the decimal separator may be a comma.
                    Text(text = "Speed: ${"%.2f".format(localSpeed)}x", color = contentColor)
                    Slider(
                        value = localSpeed,
                        onValueChange = { localSpeed = snapToStep(it, speedMin, speedStep) },
                        valueRange = speedMin..speedMax,
                        steps = sliderSteps,
                        colors = SliderDefaults.colors(
                            thumbColor = contentColor,
                            activeTrackColor = contentColor,
                            activeTickColor = Color.Transparent,
                            inactiveTickColor = Color.Transparent,
                        )
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(text = "Lock pitch", color = contentColor)
                        Switch(
                            checked = pitchLocked,
                            onCheckedChange = { playerViewModel.setPitchLocked(it) }
                        )
                    }

                    // %.2f uses the default locale, so the decimal separator may be a comma.
                    Text(text = "Pitch: ${"%.2f".format(effectivePitch)}x", color = contentColor)
                    Slider(
                        value = effectivePitch,
                        onValueChange = { localPitch = snapToStep(it, pitchMin, pitchStep) },
                        enabled = !pitchLocked,
                        valueRange = pitchMin..pitchMax,
                        steps = sliderSteps,
                        colors = SliderDefaults.colors(
                            thumbColor = contentColor,
                            activeTrackColor = contentColor,
                            activeTickColor = Color.Transparent,
                            inactiveTickColor = Color.Transparent,
                        )
                    )
                }
            }
        }
    }
}

@Composable
private fun Equalizer(
    bandFreqs: List<Int>,
    bandLevels: SnapshotStateList<Int>,
    disabled: Boolean,
    bandMinMb: Float,
    bandMaxMb: Float,
    onCommit: (List<Int>) -> Unit
) {
    // The equalizer is always drawn in white, ignoring the sheet's contentColor.
    val contentColor = Color.White
    val bandMin = bandMinMb
    // Keeps the slider range non-empty. When eqInfo is missing, 0..0 becomes 0..1.
    val bandMax = if (bandMaxMb > bandMinMb) bandMaxMb else bandMinMb + 1f
    var containerHeightPx by remember { mutableFloatStateOf(0f) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .alpha(if (disabled) 0.5f else 1f)
    ) {
        val totalWidthPx = with(LocalDensity.current) { maxWidth.toPx() }
        val sliderWidthPx = containerHeightPx.coerceAtLeast(1f) // height in horizontal space
        // With no bands this is infinite, but it is never used because the loop below draws
        // nothing.
        val bandWidthDp = with(LocalDensity.current) { (totalWidthPx / bandFreqs.size).toDp() }

        // Draw horizontal sliders rotated -90°
        bandFreqs.forEachIndexed { idx, freq ->
            var width by remember(idx) { mutableFloatStateOf(0f) }
            // Width is 0 until the first placement reports it, so the first frame is off by half
            // the measured width.
            val midpointTranslation = with(LocalDensity.current) {
                (
                    (bandWidthDp * idx) +
                        (bandWidthDp / 2) -
                        (width / 2).toDp() -
                        22.dp
                    ).toPx()
            }

            Box(
                modifier = Modifier
                    .width(sliderWidthPx.let { with(LocalDensity.current) { it.toDp() } })
                    .onGloballyPositioned {
                        width = it.size.width.toFloat()
                    }
                    .layout { measurable, constraints ->
                        // Vertical slider occupying full height
                        val sliderLen = sliderWidthPx.toInt().coerceAtLeast(constraints.minWidth)
                        val p = measurable.measure(
                            constraints.copy(
                                minWidth = sliderLen,
                                maxWidth = sliderLen,
                                minHeight = 0,
                                maxHeight = Constraints.Infinity
                            )
                        )
                        // The reported size swaps width and height, so the parent reserves the
                        // rotated footprint. With p at 300 x 32 px, the slot is 32 x 300. Placing
                        // at (-134, 134) puts p's centre at (16, 150), which is the slot's centre,
                        // so the rotation about the centre lands it exactly inside.
                        layout(p.height, p.width) {
                            p.placeWithLayer(
                                x = -((p.width / 2) - (p.height / 2)),
                                y = (p.width / 2) - (p.height / 2)
                            ) {
                                // A -90° turn is counterclockwise, so the slider's minimum end
                                // sits at the bottom and its maximum at the top.
                                rotationZ = -90f
                                transformOrigin = TransformOrigin(0.5f, 0.5f)
                            }
                        }
                    }
                    .offset { IntOffset(midpointTranslation.roundToInt(), 50) }
            ) {
                Slider(
                    value = (bandLevels.getOrNull(idx) ?: 0).toFloat(),
                    onValueChange = { new ->
                        bandLevels[idx] = new.roundToInt()
                    },
                    onValueChangeFinished = {
                        onCommit(bandLevels.toList())
                    },
                    steps = 15,
                    valueRange = bandMin..bandMax,
                    enabled = !disabled,
                    colors = SliderDefaults.colors(
                        thumbColor = contentColor,
                        activeTrackColor = contentColor,
                        activeTickColor = Color.Transparent,
                        inactiveTickColor = Color.Transparent,
                    ),
                    modifier = Modifier.fillMaxWidth().height(32.dp)
                )
            }

            Text(
                text = "${if (freq >= 1000) "${freq / 1000}kHz" else "${freq}Hz"}",
                fontSize = 12.sp,
                maxLines = 1,
                color = contentColor,
                modifier = Modifier.absoluteOffset {
                    // These offsets are raw pixels, not dp, so the spacing changes with screen
                    // density.
                    IntOffset(
                        x = (midpointTranslation + (width / 2)).roundToInt() - 100,
                        y = 200
                    )
                }
            )
        }
    }
}

/**
 * Snap helper for stepping sliders
 */
private fun snapToStep(value: Float, min: Float, step: Float): Float {
    // Rounds to the nearest step index. For example, 1.23 with min 0.5 and step 0.05 gives (0.73 /
    // 0.05) = 14.6, which rounds to 15 and returns 1.25. A value below min, such as 0.4, gives k =
    // -2 and is clamped back to 0.5.
    val k = ((value - min) / step).roundToInt()
    return (min + k * step).coerceIn(min, min + step * Int.MAX_VALUE / step)
}
