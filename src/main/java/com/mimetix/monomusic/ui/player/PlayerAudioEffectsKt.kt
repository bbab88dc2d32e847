package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.mimetix.monomusic.ui.PlayerViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Reading these state values inside composition subscribes the caller, so writes trigger
 * recomposition.
 */
private fun MutableState<Int>.readTabIndex(): Int = value
private fun MutableState<Int>.writeTabIndex(value: Int) { this.value = value }
private fun MutableState<Int>.readSheetHeight(): Int = value
private fun MutableState<Int>.writeSheetHeight(value: Int) { this.value = value }
private fun MutableState<Int>.readMaxHeight(): Int = value
private fun MutableState<Int>.writeMaxHeight(value: Int) { this.value = value }
private fun MutableState<Float>.readDragOffset(): Float = value
private fun MutableState<Float>.writeDragOffset(value: Float) { this.value = value }
private fun MutableState<Float>.readProgress(): Float = value
private fun MutableState<Float>.writeProgress(value: Float) { this.value = value }

// Keeps the largest measured height and reports each new maximum.
private fun IntSize.onHeightMeasured(onHeightChanged: (Int) -> Unit, maxHeight: MutableState<Int>) {
    // Strictly greater, so equal or smaller heights are ignored and the stored maximum only ever
    // grows; the callback fires once per new maximum, never on shrink.
    if (height > maxHeight.readMaxHeight()) {
        maxHeight.writeMaxHeight(height)
        onHeightChanged(height)
    }
}

@Composable
internal fun DragHandleContent(contentColor: Color) {
    // Handle is drawn in the content color at 20% alpha.
    BottomSheetDefaults.DragHandle(
        color = contentColor.copy(alpha = 0.2f)
    )
}

/**
 * Sheet body: a tab selector followed by the card for the selected tab.
 */
@Composable
internal fun ColumnScope.AudioEffectsBottomSheetContent(
    minSheetHeight: Dp,
    modifier: Modifier,
    maxHeight: MutableState<Int>,
    contentColor: Color,
    softCardModifier: Modifier,
    tabIndex: MutableState<Int>,
    flag: Boolean,
    items: List<Pair<String, String>>,
    index: Int,
    model: PlayerViewModel,
    scope: CoroutineScope,
    toggleState: State<Boolean>,
    labels: List<String?>,
    pairs: SnapshotStateList<Pair<String, Float>>,
    quickValue1: Float,
    quickValue2: Float,
    effectValue1: Float,
    effectValue2: Float,
    effectValue3: Float,
    effectValue4: Float,
    effectValue5: Float,
    effectValue6: Float,
    effectValue7: Float,
    dragOffset: MutableState<Float>,
    progress: MutableState<Float>,
    firstTuneArg: Int,
    tuneState: State<Float>,
    secondTuneArg: Int
) {
    // The minimum height applies only after a height has been measured (above zero); before that
    // the column sizes to its content. The caller's modifier follows the padding and the height
    // floor, and scrolling is added last.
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

        // Two separate checks rather than if/else; a tab index other than 0 or 1 shows the
        // selector with no card below it.
        if (tabIndex.readTabIndex() == 0) AudioCard(contentColor, softCardModifier) {
            audioEffectsBottomSheetLambda34_0_1(flag, contentColor, items, index, model, scope, toggleState, labels, pairs, quickValue1, quickValue2, this)
        }
        if (tabIndex.readTabIndex() == 1) AudioCard(contentColor, softCardModifier) {
            audioEffectsBottomSheetLambda34_0_2(effectValue1, effectValue2, effectValue3, effectValue4, effectValue5, effectValue6, effectValue7, contentColor, dragOffset, progress, model, firstTuneArg, tuneState, secondTuneArg, this)
        }
    }
}
