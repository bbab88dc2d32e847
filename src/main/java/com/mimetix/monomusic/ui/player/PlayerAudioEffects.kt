/*
 * Builds a modal bottom sheet with two tabs: an equalizer with presets and vertical band sliders,
 * and playback speed and pitch controls with a pitch lock. The entry composable collects the view
 * model's flows and keeps local snapshot copies of the band levels, speed and pitch. It passes
 * these copies down as state objects, and the UI writes into them. Debounced snapshotFlow
 * collectors then send the settled values to the view model. The stepper buttons also push values
 * directly, either on a click or when a hold is released. The sheet remembers the tallest content
 * height it has measured, so switching tabs never makes it shrink.
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimetix.monomusic.ui.PlayerViewModel
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

/**
 * Owns all of the sheet's state. minSheetHeightPx seeds the remembered height, and
 * onMeasureEqHeight is told every time the content grows past the largest height seen so far.
 */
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
    // Both the State object and its delegated value are kept. The value keys the effects here,
    // while the object is handed down so the switch and the sliders read it at their own
    // recomposition.
    val eqEnabledState = playerViewModel.eqEnabled.collectAsState()
    val eqEnabled by eqEnabledState
    val speed by playerViewModel.playbackSpeed.collectAsState()
    val pitch by playerViewModel.playbackPitch.collectAsState()
    val pitchLockedState = playerViewModel.pitchLocked.collectAsState()
    val pitchLocked by pitchLockedState
    val scope = rememberCoroutineScope()
    // Local, editable band gains. The label code divides each entry by 100 and prints dB, so they
    // share the units of minLevel and maxLevel.
    val bandLevels = remember { mutableStateListOf<Int>() }

    val eqAvailable = eqInfo?.available == true
    // -1 means no preset is selected (custom). It also means this when eqInfo is null.
    val selectedPreset = eqInfo?.currentPreset ?: -1
    val presets = eqInfo?.presets ?: emptyList()
    val bandFreqs = eqInfo?.bandFreqs ?: emptyList()
    // When eqInfo is null, both bounds are 0. The band range then becomes 0..0, and the coerce
    // step pins every slider at 0.
    val bandMinMb = eqInfo?.minLevel?.toFloat() ?: 0f
    val bandMaxMb = eqInfo?.maxLevel?.toFloat() ?: 0f

    // Tab 0 shows the equalizer card and tab 1 shows the speed and pitch card.
    // AudioEffectsBottomSheetContent composes no card for any other value.
    val selectedTab = remember { mutableStateOf(0) }
    // Tallest height the sheet content has reached, so it doesn't shrink when switching tabs. It
    // starts from the caller's value, so a reopened sheet keeps its earlier height.
    val maxHeight = remember { mutableStateOf(minSheetHeightPx) }
    val sheetMinHeight = with(LocalDensity.current) { maxHeight.value.toDp() }

    // Runs once per entry into composition, asking the view model to load current equalizer data.
    LaunchedEffect(Unit) {
        playerViewModel.refreshEqInfo()
    }

    // Every new eqInfo replaces the local list wholesale, so a preset change or a reset overwrites
    // slider edits. Clearing before adding lets the list size follow the band count.
    LaunchedEffect(eqInfo) {
        bandLevels.clear()
        bandLevels.addAll(eqInfo?.bandLevels ?: emptyList())
    }

    // Custom band levels are pushed only while no preset is selected
    LaunchedEffect(eqAvailable, eqEnabled, selectedPreset) {
        // Returning ends this run. A change to any key restarts the effect and cancels the
        // collector below, so selecting a preset or disabling the EQ stops the pushing.
        if (!eqAvailable || !eqEnabled || selectedPreset >= 0) return@LaunchedEffect
        // toList gives each emission its own copy. snapshotFlow emits the current levels at start
        // and afterwards only on a change. The 150 ms debounce means a drag sends only the list
        // that stays still for that long.
        snapshotFlow { bandLevels.toList() }
            .debounce(150L)
            .collect(EqBandsCollector(playerViewModel))
    }

    val speedMin = 0.5f
    val speedMax = 2.0f
    val speedStep = 0.05f
    val pitchMin = 0.5f
    val pitchMax = 2.0f
    val pitchStep = 0.05f
    // Slider steps counts the stops between the two ends, that is, the number of intervals minus
    // one. Speed and pitch share the same range and step, so pitch reuses this count.
    val sliderSteps = ((speedMax - speedMin) / speedStep).toInt() - 1

    // Not keyed on speed or pitch: the collectors below read these state objects, and the effects
    // that follow keep them in step with the settings.
    val localSpeedState = remember { mutableStateOf(snapToStep(speed, speedMin, speedStep)) }
    var localSpeed by localSpeedState
    val localPitchState = remember { mutableStateOf(snapToStep(pitch, pitchMin, pitchStep)) }
    var localPitch by localPitchState
    // While locked, the UI shows 1. localPitch keeps the unlocked value underneath.
    val effectivePitch = if (pitchLocked) 1f else localPitch

    // Brings a speed changed elsewhere into the local state, snapped to the 0.05 grid. The
    // collector below then sees the change and sends the snapped value back after the debounce.
    LaunchedEffect(speed) {
        localSpeed = snapToStep(speed, speedMin, speedStep)
    }

    LaunchedEffect(pitch) {
        localPitch = snapToStep(pitch, pitchMin, pitchStep)
    }

    // Keyed on Unit, so one collector lives as long as the sheet. Every writer of localSpeedState
    // reaches the view model through it: the slider, the steppers, the repeat ticks and the effect
    // above. The 120 ms debounce folds rapid repeat ticks into one call.
    LaunchedEffect(Unit) {
        snapshotFlow { localSpeed }
            .debounce(120L)
            .collect(PlaybackSpeedCollector(playerViewModel))
    }

    // Same path for pitch. The collector runs whether or not the pitch is locked.
    LaunchedEffect(Unit) {
        snapshotFlow { localPitch }
            .debounce(120L)
            .collect(PlaybackPitchCollector(playerViewModel))
    }

    // Skipping the partial state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = containerColor,
        contentColor = contentColor,
        dragHandle = { DragHandleContent(contentColor) }
    ) {
        // onSizeChanged reports the content size after every layout. onHeightMeasured keeps the
        // largest value in maxHeight, which feeds sheetMinHeight back in on the next composition.
        AudioEffectsBottomSheetContent(
            minSheetHeight = sheetMinHeight,
            modifier = Modifier.onSizeChanged { it.onHeightMeasured(onMeasureEqHeight, maxHeight) },
            maxHeight = maxHeight,
            contentColor = contentColor,
            softCardModifier = Modifier,
            tabIndex = selectedTab,
            eqAvailable = eqAvailable,
            presets = presets,
            selectedPreset = selectedPreset,
            model = playerViewModel,
            scope = scope,
            eqEnabled = eqEnabledState,
            bandFreqs = bandFreqs,
            bandLevels = bandLevels,
            bandMin = bandMinMb,
            bandMax = bandMaxMb,
            speedMin = speedMin,
            speedMax = speedMax,
            speedStep = speedStep,
            pitch = effectivePitch,
            pitchMin = pitchMin,
            pitchMax = pitchMax,
            pitchStep = pitchStep,
            speedState = localSpeedState,
            pitchState = localPitchState,
            speedSteps = sliderSteps,
            pitchLocked = pitchLockedState,
            pitchSteps = sliderSteps
        )
    }
}

/**
 * Thin accessors over state holders. Each one only reads or writes value.
 */
private fun MutableState<Int>.readTabIndex(): Int = value
private fun MutableState<Int>.writeTabIndex(value: Int) { this.value = value }
private fun MutableState<Int>.readSheetHeight(): Int = value
private fun MutableState<Int>.writeSheetHeight(value: Int) { this.value = value }
private fun MutableState<Int>.readMaxHeight(): Int = value
private fun MutableState<Int>.writeMaxHeight(value: Int) { this.value = value }
private fun readSpeed(state: MutableState<Float>): Float = state.value
private fun writeSpeed(state: MutableState<Float>, value: Float) { state.value = value }
private fun readVolume(state: MutableState<Float>): Float = state.value
private fun writeVolume(state: MutableState<Float>, value: Float) { state.value = value }
private fun isLocked(state: State<Boolean>): Boolean = state.value

// Keeps the largest measured height and reports each new maximum.
private fun IntSize.onHeightMeasured(onHeightChanged: (Int) -> Unit, maxHeight: MutableState<Int>) {
    // The strict comparison means only growth is recorded. For example, starting from 0, heights
    // of 500, 480 and 520 store and report 500, ignore 480, then store and report 520.
    if (height > maxHeight.readMaxHeight()) {
        maxHeight.writeMaxHeight(height)
        onHeightChanged(height)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DragHandleContent(contentColor: Color) {
    // The handle is drawn in the content colour at 20% alpha.
    BottomSheetDefaults.DragHandle(
        color = contentColor.copy(alpha = 0.2f)
    )
}

/**
 * Lays out the scrollable column that holds the tab selector and the card for the selected tab.
 */
@Composable
internal fun ColumnScope.AudioEffectsBottomSheetContent(
    minSheetHeight: Dp,
    modifier: Modifier,
    maxHeight: MutableState<Int>,
    contentColor: Color,
    softCardModifier: Modifier,
    tabIndex: MutableState<Int>,
    eqAvailable: Boolean,
    presets: List<String>,
    selectedPreset: Int,
    model: PlayerViewModel,
    scope: CoroutineScope,
    eqEnabled: State<Boolean>,
    bandFreqs: List<Int>,
    bandLevels: SnapshotStateList<Int>,
    bandMin: Float,
    bandMax: Float,
    speedMin: Float,
    speedMax: Float,
    speedStep: Float,
    pitch: Float,
    pitchMin: Float,
    pitchMax: Float,
    pitchStep: Float,
    speedState: MutableState<Float>,
    pitchState: MutableState<Float>,
    speedSteps: Int,
    pitchLocked: State<Boolean>,
    pitchSteps: Int
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 32.dp)
            .let { if (maxHeight.readMaxHeight() > 0) it.heightIn(min = minSheetHeight) else it }
            .then(modifier)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(8.dp))

        // 切换器
        AudioTabSelector(
            tabIndex.readTabIndex(),
            { tabIndex.writeTabIndex(it) },
            contentColor
        )

        Spacer(Modifier.height(12.dp))

        // Only one card is composed at a time, so switching tabs disposes the other card along
        // with anything it remembered.
        if (tabIndex.readTabIndex() == 0) AudioCard(contentColor, softCardModifier) {
            AudioEffectsCardContent(eqAvailable, contentColor, presets, selectedPreset, model, scope, eqEnabled, bandFreqs, bandLevels, bandMin, bandMax)
        }
        if (tabIndex.readTabIndex() == 1) AudioCard(contentColor, softCardModifier) {
            // Arguments are positional. The pitch values fill this function's volume parameters,
            // and pitchState becomes volumeState.
            AudioEffectsColumnContent(speedMin, speedMax, speedStep, pitch, pitchMin, pitchMax, pitchStep, contentColor, speedState, pitchState, model, speedSteps, pitchLocked, pitchSteps)
        }
    }
}

// Card content of the audio effects sheet: the equalizer header, the enable
// switch, the preset strip and the vertical band sliders.
@Composable
private fun ColumnScope.AudioEffectsCardContent(
    eqAvailable: Boolean,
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
        // Keyed on freqs and model. The gains list needs no key because it is the same object for
        // the life of the sheet. The band count comes from the current gains, then from freqs,
        // then falls back to 10. For example, with no gains and five frequencies, the list becomes
        // five zeros. refreshEqInfo then leads to a new eqInfo, which the effect in
        // AudioEffectsBottomSheet copies over the list again.
        val resetGains = remember(freqs, model) {
            {
                val count = gains.takeIf { it.isNotEmpty() }?.size
                    ?: freqs.takeIf { it.isNotEmpty() }?.size
                    ?: 10
                gains.clear()
                repeat(count) { gains.add(0) }
                model.resetEq()
                model.refreshEqInfo()
            }
        }
        TextButton(onClick = resetGains) {
            Text("重置")
        }
    }
    Spacer(Modifier.height(8.dp))
    // Without an equalizer, the card shows only the header and a message.
    if (!eqAvailable) {
        Text(
            "当前设备不支持均衡器",
            color = color.copy(alpha = 0.5f),
            fontSize = 12.sp
        )
    } else {
        // 启用开关
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("启用均衡器", color = color)
            // checked follows eqEnabled, so the switch moves only once the view model's flow emits
            // the new value.
            val onSwitch = remember(model) { { on: Boolean -> model.setEqEnabled(on) } }
            Switch(checked = eqEnabled.value, onCheckedChange = onSwitch)
        }

        // 预设列表（首项"自定义"）
        val presetItems = listOf("自定义") + presets.map { p -> mapPresetName(p) }
        // Example: view model preset 2 highlights item 3, and -1 highlights item 0.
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
            // One column is drawn per gain entry, not per frequency. A gain without a matching
            // frequency is labelled by its 1-based position.
            gains.forEachIndexed { i, g ->
                val label = freqs.getOrNull(i)?.let { fq -> formatHzLabelCompact(fq) } ?: ((i + 1).toString())
                // Example: a level of -350 is shown as -3.5dB.
                val v = (g / 100f)
                val full = String.format("%.1f", v) + "dB"
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // 文本在滑条上方
                    Text(full, color = labelColor, fontSize = 9.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Spacer(Modifier.height(4.dp))
                    // 垂直滑条：约束尺寸并裁剪
                    Box(modifier = Modifier.clipToBounds(), contentAlignment = Alignment.TopStart) {
                        // Coercing keeps the slider value inside its range even if a stored level
                        // lies outside the reported bounds.
                        val coerced = g.toFloat().coerceIn(minDb, maxDb)
                        // The float from the slider is truncated to Int and written into the
                        // snapshot list. That write is what the debounced band collector picks up.
                        // Writes are dropped while the slider is disabled.
                        val onSlider = remember(sliderEnabled, i) { { value: Float -> if (sliderEnabled) { gains[i] = value.toInt() } } }
                        // The 120 dp height and 18 dp width are the vertical box. VerticalSlider
                        // measures the slider with these swapped.
                        VerticalSlider(value = coerced, onValueChange = onSlider, valueRange = minDb..maxDb, enabled = sliderEnabled, modifier = Modifier.height(120.dp).width(18.dp))
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(label, color = labelColor, fontSize = 9.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
    }

}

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
    // The selected item's text is black. The others are white while the EQ is on, and dimmed while
    // it is off.
    val isSelected = index == selected
    OutlinedButton(
        onClick = remember(index, model, scope) { EqPresetSelectAction(index, model, scope) },
        border = BorderStroke(1.dp, color.copy(alpha = 0.3f)),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(
            text = presetItems[index],
            color = if (isSelected) Color.Black else if (eqEnabled.value) Color.White else color.copy(alpha = 0.6f)
        )
    }
}

// Part of the audio effects bottom sheet's content: the playback speed, pitch and
// lock rows, with their buttons and sliders.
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
        // Resets both local states and pushes 1x to the view model at once, without waiting for
        // the debounce.
        TextButton(
            onClick = remember(speed, volumeState, model) { { resetAudioEffects(model, speed, volumeState) } },
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
        ) { Text("重置") }
    }
    Spacer(Modifier.height(8.dp))

    // 倍速 + 音调 + 音调锁定
        val snapped = snapToStep(readSpeed(speed).coerceIn(min, max), min, step)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("倍速", color = color.copy(alpha = 0.9f))
            // Shows the snapped speed to two decimals, for example 1.25x.
            Text("%.2f".format(snapped) + "x", color = color, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A tap steps from snapped and pushes at once. Holding changes only the local state on
            // each tick, and the release commits it. That state also reaches the view model
            // through the debounced speed collector. The 0.0001 margin absorbs float error so the
            // button disables at the bound.
            RepeatIconButton(
                onClick = remember(snapped, speed, model) { { speedStepDown(snapped, step, min, max, model, speed) } },
                onRepeat = remember(speed) { { speedRepeatTick(step, min, max, speed) } },
                onRelease = remember(model, speed) { { speedCommit(model, speed) } },
                enabled = snapped > min + 0.0001f,
                icon = Icons.Default.Remove,
                contentDescription = "倍速减",
                tint = color,
            )
            // Dragging writes snapped values to the local state. The finish callback snaps again
            // and pushes.
            Slider(
                value = snapped,
                onValueChange = remember(speed) { { v: Float -> writeSpeed(speed, snapToStep(v, min, step)) } },
                modifier = Modifier.weight(1f),
                valueRange = min..max,
                onValueChangeFinished = remember(speed, model) { { speedFinished(min, step, model, speed) } },
                steps = speedSteps,
            )
            RepeatIconButton(
                onClick = remember(snapped, speed, model) { { speedStepUp(snapped, step, min, max, model, speed) } },
                onRepeat = remember(speed) { { speedRepeatUpTick(step, min, max, speed) } },
                onRelease = remember(model, speed) { { speedCommitUp(model, speed) } },
                enabled = snapped < max - 0.0001f,
                icon = Icons.Default.Add,
                contentDescription = "倍速加",
                tint = color,
            )
        }

        Spacer(Modifier.height(10.dp))
        // volume is the effective pitch, so this shows 1.00 while the pitch is locked.
        val volumeSnapped = snapToStep(volume.coerceIn(volumeMin, volumeMax), volumeMin, volumeStep)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("音调", color = color.copy(alpha = 0.9f))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "%.2f".format(volumeSnapped) + "x",
                    color = if (isLocked(locked)) color.copy(alpha = 0.4f) else color,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(8.dp))
                Text("锁定", color = color.copy(alpha = 0.7f), fontSize = 12.sp)
                // The switch only asks the view model. checked changes once its pitchLocked flow
                // emits.
                Switch(
                    checked = isLocked(locked),
                    onCheckedChange = remember(model) { { on -> model.setPitchLocked(on) } },
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unlike the speed buttons, enablement and stepping read the raw pitch state rather
            // than the displayed value. Every pitch control is disabled while locked.
            RepeatIconButton(
                onClick = remember(volumeState, model) { { volumeStepDown(volumeStep, volumeMin, volumeMax, model, volumeState) } },
                onRepeat = remember(volumeState) { { volumeRepeatTick(volumeStep, volumeMin, volumeMax, volumeState) } },
                onRelease = remember(model, volumeState) { { volumeCommit(model, volumeState) } },
                enabled = !isLocked(locked) && readVolume(volumeState) > volumeMin + 0.0001f,
                icon = Icons.Default.Remove,
                contentDescription = "音调减",
                tint = color,
            )
            // While locked, the slider is disabled and shows 1, not the stored pitch.
            Slider(
                value = volumeSnapped,
                onValueChange = remember(volumeState) { { v: Float -> writeVolume(volumeState, snapToStep(v, volumeMin, volumeStep)) } },
                modifier = Modifier.weight(1f),
                enabled = !isLocked(locked),
                valueRange = volumeMin..volumeMax,
                onValueChangeFinished = remember(volumeState, model) { { volumeFinished(volumeMin, volumeStep, model, volumeState) } },
                steps = volumeSteps,
            )
            RepeatIconButton(
                onClick = remember(volumeState, model) { { volumeStepUp(volumeStep, volumeMin, volumeMax, model, volumeState) } },
                onRepeat = remember(volumeState) { { volumeRepeatUpTick(volumeStep, volumeMin, volumeMax, volumeState) } },
                onRelease = remember(model, volumeState) { { volumeCommitUp(model, volumeState) } },
                enabled = !isLocked(locked) && readVolume(volumeState) < volumeMax - 0.0001f,
                icon = Icons.Default.Add,
                contentDescription = "音调加",
                tint = color,
            )
        }
}

/**
 * The local states are set first, so the debounced collectors also settle on 1.
 */
private fun resetAudioEffects(
    pv: PlayerViewModel,
    speed: MutableState<Float>,
    pitch: MutableState<Float>,
) {
    speed.value = 1f; pitch.value = 1f
    pv.setPlaybackSpeed(1f); pv.setPlaybackPitch(1f)
}

/**
 * Clamps first and snaps after. Example: 0.55 - 0.05 gives 0.5. At 0.5, the result 0.45 clamps
 * back to 0.5.
 */
private fun speedStepDown(
    current: Float,
    step: Float,
    min: Float,
    max: Float,
    pv: PlayerViewModel,
    speed: MutableState<Float>,
) {
    val v = snapToStep((current - step).coerceIn(min, max), min, step)
    speed.value = v; pv.setPlaybackSpeed(v)
}

/**
 * Only the local state changes here, so the player keeps its old speed until speedCommit or
 * speedCommitUp sends speed.value.
 */
private fun speedRepeatTick(
    step: Float,
    min: Float,
    max: Float,
    speed: MutableState<Float>,
) {
    // Reads the current state rather than a captured value, so each tick builds on the previous
    // one. Its caller's lambda is remembered only on the state object.
    speed.value = snapToStep((speed.value - step).coerceIn(min, max), min, step)
}

/**
 * Sends the state as it stands, without snapping again.
 */
private fun speedCommit(
    pv: PlayerViewModel,
    speed: MutableState<Float>,
) {
    pv.setPlaybackSpeed(speed.value)
}

private fun speedFinished(
    min: Float,
    step: Float,
    pv: PlayerViewModel,
    speed: MutableState<Float>,
) {
    // The slider's value is already snapped by onValueChange. Snapping again here is what gets
    // sent.
    val v = snapToStep(speed.value, min, step); speed.value = v; pv.setPlaybackSpeed(v)
}

private fun speedStepUp(
    current: Float,
    step: Float,
    min: Float,
    max: Float,
    pv: PlayerViewModel,
    speed: MutableState<Float>,
) {
    // Example: 1.95 + 0.05 gives 2.0. At 2.0, the sum clamps back to 2.0.
    val v = snapToStep((current + step).coerceIn(min, max), min, step)
    speed.value = v; pv.setPlaybackSpeed(v)
}

private fun speedRepeatUpTick(
    step: Float,
    min: Float,
    max: Float,
    speed: MutableState<Float>,
) {
    speed.value = snapToStep((speed.value + step).coerceIn(min, max), min, step)
}

private fun speedCommitUp(
    pv: PlayerViewModel,
    speed: MutableState<Float>,
) {
    pv.setPlaybackSpeed(speed.value)
}

private fun volumeStepDown(
    step: Float,
    min: Float,
    max: Float,
    pv: PlayerViewModel,
    pitch: MutableState<Float>,
) {
    // Steps down from the current pitch state and pushes at once.
    val v = snapToStep((pitch.value - step).coerceIn(min, max), min, step)
    pitch.value = v; pv.setPlaybackPitch(v)
}

/**
 * Like speedRepeatTick, this changes only the pitch state, and volumeCommit or volumeCommitUp sends it
 * to the player.
 */
private fun volumeRepeatTick(
    step: Float,
    min: Float,
    max: Float,
    pitch: MutableState<Float>,
) {
    pitch.value = snapToStep((pitch.value - step).coerceIn(min, max), min, step)
}

private fun volumeCommit(
    pv: PlayerViewModel,
    pitch: MutableState<Float>,
) {
    // Sends the pitch state as it stands when a hold ends.
    pv.setPlaybackPitch(pitch.value)
}

private fun volumeFinished(
    min: Float,
    step: Float,
    pv: PlayerViewModel,
    pitch: MutableState<Float>,
) {
    // Snaps the pitch left by the slider, stores it and pushes it.
    val v = snapToStep(pitch.value, min, step); pitch.value = v; pv.setPlaybackPitch(v)
}

/**
 * Unlike speedStepUp, this steps from pitch.value rather than from a passed-in value.
 */
private fun volumeStepUp(
    step: Float,
    min: Float,
    max: Float,
    pv: PlayerViewModel,
    pitch: MutableState<Float>,
) {
    val v = snapToStep((pitch.value + step).coerceIn(min, max), min, step)
    pitch.value = v; pv.setPlaybackPitch(v)
}

private fun volumeRepeatUpTick(
    step: Float,
    min: Float,
    max: Float,
    pitch: MutableState<Float>,
) {
    // Reads the current pitch state, so repeated ticks add up.
    pitch.value = snapToStep((pitch.value + step).coerceIn(min, max), min, step)
}

private fun volumeCommitUp(
    pv: PlayerViewModel,
    pitch: MutableState<Float>,
) {
    pv.setPlaybackPitch(pitch.value)
}

/**
 * Card container with 16 dp rounded corners, a faint background and a border. The caller's
 * modifier is applied first.
 */
@Composable
private fun AudioCard(
    color: Color,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(color.copy(alpha = 0.05f))
            .border(0.5.dp, color.copy(alpha = 0.08f), RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
private fun AudioTabSelector(
    selectedTab: Int,
    onSelect: (Int) -> Unit,
    contentColor: Color
) {
    // The list positions match the tab indexes that AudioEffectsBottomSheetContent checks: 0 for
    // the equalizer, 1 for the adjustments.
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
        // Each tab takes an equal share of the width and reports its own index when tapped.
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

/**
 * Example: 1500 gives "1.5 kHz", and 60 gives "60 Hz".
 */
private fun formatHzLabel(freqHz: Int): String =
    if (freqHz >= 1000) {
        String.format("%.1f kHz", freqHz / 1000f)
    } else {
        "$freqHz Hz"
    }

/**
 * Integer division drops the fraction. Example: 1500 gives "1k", 14000 gives "14k", and 910 gives
 * "910".
 */
private fun formatHzLabelCompact(freqHz: Int): String =
    if (freqHz >= 1000) "${freqHz / 1000}k" else "$freqHz"

/**
 * Case-insensitive substring matching on the trimmed name, where the first matching branch wins.
 * Example: "Pop Rock" takes the pop branch, and a hip-hop name needs both "hip" and "hop".
 * Unmatched names come back unchanged, untrimmed.
 */
private fun mapPresetName(raw: String): String {
    val lower = raw.trim().lowercase()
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
                // Example: for an 18x120 box, the slider is measured as up to 120 wide and 18
                // tall.
                val placeable = measurable.measure(swappedConstraints)
                // Reports the measured size with width and height swapped, so the parent sees a
                // tall box.
                layout(placeable.height, placeable.width) {
                    // Centres the unrotated slider on the swapped box. Example: a 120x18 placeable
                    // in an 18x120 box goes to x = -51, y = 51. The -90 degree rotation about the
                    // centre then brings it into the box, with the start of the range at the
                    // bottom.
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

// Icon button that keeps calling onRepeat while held down and calls onRelease once the press ends.
@Composable
private fun RepeatIconButton(
    onClick: () -> Unit,
    onRepeat: () -> Unit,
    onRelease: () -> Unit = {},
    enabled: Boolean,
    icon: ImageVector,
    contentDescription: String?,
    tint: Color,
    repeatDelayMs: Long = 320L,
    repeatIntervalMs: Long = 70L
) {
    // The source is shared with the IconButton, so its press state drives the repeat logic.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Marks that a press happened, so onRelease fires after a real release but not for the initial
    // unpressed state.
    var wasPressed by remember { mutableStateOf(false) }

    // Any change to isPressed or enabled cancels the running loop and starts over. Releasing
    // therefore stops the repeats even during a delay.
    LaunchedEffect(isPressed, enabled) {
        if (!enabled) return@LaunchedEffect
        if (isPressed) {
            wasPressed = true
            // Example with the defaults: repeats start 320 ms into a hold and then follow every 70
            // ms.
            delay(repeatDelayMs)
            while (isPressed) {
                onRepeat()
                delay(repeatIntervalMs)
            }
        } else if (wasPressed) {
            wasPressed = false
            onRelease()
        }
    }

    IconButton(
        onClick = onClick,
        modifier = Modifier.size(32.dp),
        enabled = enabled,
        interactionSource = interactionSource
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = tint
        )
    }
}

// Rounds value to the nearer of the two step multiples (counted from min) around it.
private fun snapToStep(value: Float, min: Float, step: Float): Float {
    // A non-positive step would divide by zero or flip the grid, so the value is returned
    // unchanged.
    if (step <= 0f) return value
    // toInt truncates toward zero. Example: for value 1.07, min 0.5 and step 0.05, 11.4 becomes
    // 11, so snapped is 1.05 and upper is 1.10.
    val snapped = min + ((value - min) / step).toInt() * step
    val upper = snapped + step
    // Continuing the example: 0.02 is less than 0.03, so the result is 1.05. An exact tie goes to
    // upper.
    return if (value - snapped < upper - value) snapped else upper
}
