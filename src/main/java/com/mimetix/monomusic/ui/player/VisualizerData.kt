/*
 * Smooths 32 visualizer levels: updateTarget overwrites the targets, and each updateDisplay call
 * eases displayData toward them.
 */
package com.mimetix.monomusic.ui.player

internal class VisualizerData {
    // 最新写入的目标数据
    private val _targetData = FloatArray(32)
    // 插值后的展示数据
    val displayData = FloatArray(32)

    /** 直接覆写目标值 */
    fun updateTarget(newData: FloatArray) {
        newData.copyInto(_targetData)
    }

    /** 将展示值向目标值插值，产生平滑感 */
    fun updateDisplay() {
        // Each call closes a quarter of the gap: moving from 0 toward a target of 1 gives 0.25,
        // then 0.4375.
        val smoothing = 0.25f
        repeat(displayData.size) { i ->
            displayData[i] += (_targetData[i] - displayData[i]) * smoothing
        }
    }

    /** 将目标值和展示值清零 */
    fun reset() {
        _targetData.fill(0f)
        displayData.fill(0f)
    }
}
