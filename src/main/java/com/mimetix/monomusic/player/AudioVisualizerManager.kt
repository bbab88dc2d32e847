/*
 * Turns one FFT frame, given as real and imaginary arrays, into 32 bar heights in 0..1 and
 * publishes a copy through a StateFlow. Each call groups bins into bars on a squared scale and
 * scales them by a slowly decaying running peak. It then smooths them across neighbours and over
 * time against the previous frame kept in buffer. buffer and maxPeak carry state between calls,
 * and release resets both.
 */
package com.mimetix.monomusic.player

import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 负责将音频处理器提供的 FFT 数据转换为频谱条，使其可观察。
 */
@Singleton
class AudioVisualizerManager @Inject constructor() {

    /**
     * Bar heights from the previous call, which the temporal smoothing eases toward each new
     * frame.
     */
    private val buffer = FloatArray(32)

    // 自动增益追踪 item
    private var maxPeak = 0.5f

    private val _frequences = MutableStateFlow(FloatArray(32) { 0f })
    val frequences: StateFlow<FloatArray> = _frequences.asStateFlow()

    /**
     * 应用模拟FFT的数据 (对数分箱)
     */
    fun processFftFromProcessor(real: FloatArray, imag: FloatArray) {
        // Must match the 32-entry buffer and flow arrays.
        val bars = 32
        val fftSize = real.size
        // Only the lower half of the bins is used; for a real input signal the upper half mirrors
        // it.
        val validBins = fftSize / 2

        val rawMags = FloatArray(bars)
        
        for (i in 0 until bars) {
            // 对数映射频率段
            val startRatio = i.toFloat() / bars.toFloat()
            val endRatio = (i + 1).toFloat() / bars.toFloat()
            
            // 将 validBins 视为总可用宽度
            // 使用平方函数创造对数增长感，使低频占据更多空间
            val startBin = (startRatio * startRatio * (validBins - 2).toFloat()).toInt() + 2
            var endBin = (endRatio * endRatio * (validBins - 2).toFloat()).toInt() + 2
            
            // 防止对低频过于狭窄的 endBin <= startBin
            if (endBin <= startBin) endBin = startBin + 1
            // 限制上限
            endBin = endBin.coerceAtMost(validBins)

            var sum = 0f
            var count = 0
            for (bin in startBin until endBin) {
                val r = real[bin]
                val ima = imag[bin]
                val mag = sqrt(r * r + ima * ima)
                sum += mag
                count++
            }

            // Zero bins occur only when startBin already reaches validBins, as with a very small
            // FFT.
            val avg = if (count > 0) sum / count else 0f
            
            // 线性补偿：增益随频率从 0.5 逐步升到约 1.5
            rawMags[i] = avg * (startRatio + 0.5f)
        }
        
        var currentMax = 0f
        for (i in 0 until bars) {
            if (rawMags[i] > currentMax) currentMax = rawMags[i]
        }
        
        // 连续性自动缩放 (AGC)
        if (currentMax > maxPeak) {
            maxPeak = currentMax // 立即上升，防止截断
        } else {
            // 没那么高时慢慢降低基准
            maxPeak -= 0.002f 
        }
        // 限制底噪增益误操作
        maxPeak = maxPeak.coerceIn(0.10f, 1.00f)
        
        // maxPeak is held in 0.1..1, so the scale runs from 1 to 10.
        val scale = 1f / maxPeak
        val normalizedMags = FloatArray(bars)
        
        // 空间平滑 (一维高斯卷积简化) 视图中更好看的波浪
        for (i in 0 until bars) {
            val left = if (i > 0) rawMags[i - 1] else rawMags[i]
            val right = if (i < bars - 1) rawMags[i + 1] else rawMags[i]
            // Weights sum to 1, so a flat spectrum keeps its height; edge bars reuse themselves as
            // the missing neighbour.
            val smooth = (left * 0.2f) + (rawMags[i] * 0.6f) + (right * 0.2f)
            
            normalizedMags[i] = (smooth * scale).coerceIn(0f, 1f)
        }

        // --- 使用 Buffer 做时间平滑
        for (i in 0 until bars) {
            // 给个最低底线 0.03f，即使完全没声也不是绝对 0.0f
            val fallbackTarget = normalizedMags[i].coerceAtLeast(0.03f)
            // Example: buffer 0.2 and target 0.7 give 0.2 + 0.5 × 0.6 = 0.5. Falling bars lose 15%
            // per frame, down to the 0.03 floor.
            if (fallbackTarget > buffer[i]) {
                // 上升：快速逼近目标值
                buffer[i] += (fallbackTarget - buffer[i]) * 0.6f
            } else {
                // 下降：按比例衰减
                buffer[i] *= 0.85f
                // 绝对防穿透底线
                if (buffer[i] < 0.03f) buffer[i] = 0.03f
            }
        }
        
        // A copy is published, so collectors never see buffer change on later calls.
        _frequences.value = buffer.copyOf()
    }

    /**
     * Drops the bars and the gain tracking, so the next stream starts from silence.
     */
    fun release() {
        // Bars restart from 0, and the gain returns to its starting 0.5.
        buffer.fill(0f)
        maxPeak = 0.5f
        _frequences.value = FloatArray(32) { 0f }
    }
}
