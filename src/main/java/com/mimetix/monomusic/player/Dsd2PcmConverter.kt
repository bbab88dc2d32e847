/*
 * Converts 1-bit DSD byte streams into float PCM samples by passing each channel's bytes through a
 * 256-entry ring buffer and a symmetric low-pass FIR. Each channel keeps its own buffer and write
 * position, so successive calls on the same channel through translate, translateBlock or
 * translateInterleaved continue one filter history. reset returns every channel to the idle
 * pattern at position zero. Without decimation, each output sample is built from per-byte tap
 * tables over the last 12 bytes; with decimation, the interleaved and block paths run all 48 taps
 * over per-byte bit sums across the last 96 bytes.
 */
package com.mimetix.monomusic.player

import kotlin.ranges.coerceIn

class Dsd2PcmConverter(private val channelCount: Int) {

    companion object {
        private const val FIFO_SIZE = 256
        /**
         * Masking works because FIFO_SIZE is a power of two, so it wraps both overflowing and
         * negative indices, e.g. (3 - 11) and 255 = 248.
         */
        private const val FIFO_MASK = FIFO_SIZE - 1
        private const val CTABLES = 6
        private const val HTAPS = 48
        private const val MAX_OUTPUT_SAMPLE_RATE = 384000
        private const val OUTPUT_GAIN = 0.5f

        // Half of the symmetric low-pass FIR; the other half is mirrored at lookup time.
        private val htaps = doubleArrayOf(
            3.130441005359396e-08, 1.244182214744588e-07, 3.423230509967409e-07, 7.410039764949091e-07,
            1.319400334374195e-06, 1.930520892991082e-06, 2.166655190537392e-06, 1.249721855219005e-06,
            -2.017460145032201e-06, -9.163058931391722e-06, -2.17407957554587e-05, -4.07492895872535e-05,
            -6.577634378272832e-05, -9.396247155265073e-05, -0.0001189970287491285, -0.0001304796361231895,
            -0.0001140625650874684, -5.279407053811266e-05, 7.002968738383528e-05, 0.000266446345425276,
            0.000538163620053565, 0.0008704322683580222, 0.001226696225277855, 0.001545601648013235,
            0.001742046839472948, 0.001713709169690937, 0.001353838005269448, 0.0005700762133516592,
            -0.0006922187080790708, -0.002425035959059578, -0.004535184322001496, -0.006828859761015335,
            -0.00900790507876605, -0.0106813877974587, -0.01139427235000863, -0.01067241812471033,
            -0.008080250212687497, -0.003284703416210726, 0.003883043418804416, 0.0133774746265897,
            0.02490921351762261, 0.0379429484910187, 0.05172629311427257, 0.06534876523171299,
            0.07782552527068175, 0.08819647126516944, 0.09562845727714668, 0.09950731974056658
        )

        /**
         * Maps each byte to the same byte with its eight bits in reverse order, e.g. 0x01 to 0x80,
         * so the newest bytes can use the same tables with the mirrored tap order.
         */
        private val reverseBits = IntArray(256) { index ->
            var reversed = 0
            var value = index
            repeat(8) {
                reversed = (reversed shl 1) or (value and 1)
                value = value shr 1
            }
            reversed
        }

        /**
         * Sums a byte's bits as +1 for set and -1 for clear: 0xFF gives 8.0, 0x00 gives -8.0 and
         * 0x0F gives 0.0.
         */
        private val byteSums = DoubleArray(256) { byteValue ->
            (0 until 8).fold(0.0) { acc, bit ->
                acc + if (((byteValue shr bit) and 1) == 1) 1.0 else -1.0
            }
        }

        /**
         * Table t holds, for every byte value, taps t*8 to t*8+7 weighted by +1 or -1, with bit k
         * of the byte matched to tap t*8+k; six tables of eight bits cover all 48 half-filter
         * taps, so filtering one byte is one lookup.
         */
        private val ctablesLsbf = Array(CTABLES) { tableIndex ->
            DoubleArray(256) { byteValue ->
                (0 until 8).fold(0.0) { acc, bit ->
                    val contribution = if (((byteValue shr bit) and 1) == 1) 1.0 else -1.0
                    val htapIndex = tableIndex * 8 + bit
                    if (htapIndex < HTAPS) {
                        acc + contribution * htaps[htapIndex]
                    } else {
                        acc
                    }
                }
            }
        }

        /**
         * Returns (decimation, output rate). For 2822400 Hz: 352800 fits, so (1, 352800). For
         * 5644800 Hz: 705600 needs 2, giving (2, 352800). The factor is a power of two so it
         * divides the block length: 45158400 Hz (DSD1024) gives (16, 352800), not 15.
         */
        fun calculateDecimation(dsdSampleRate: Int): Pair<Int, Int> {
            // Each DSD byte carries eight 1-bit samples, so one output per byte gives rate / 8.
            // For 11289600 Hz the loop below tries 2 (705600, still too high), then 4, and returns
            // (4, 352800).
            val targetPcmRate = dsdSampleRate / 8
            if (targetPcmRate <= MAX_OUTPUT_SAMPLE_RATE) return 1 to targetPcmRate
            var factor = 2
            while (targetPcmRate / factor > MAX_OUTPUT_SAMPLE_RATE) factor *= 2
            return factor to (targetPcmRate / factor)
        }
    }

    // 0x69 is the DSD idle (silence) pattern.
    private val fifos = Array(channelCount) { IntArray(FIFO_SIZE) { 0x69 } }
    private val fifoPositions = IntArray(channelCount)

    /**
     * Pushes each byte into the channel's ring buffer and, on every decimation-th byte, sums six
     * table pairs over the latest 12 bytes, whatever the decimation. The count starts at zero on
     * each call: with numBytes 10 and decimation 4, outputs follow bytes 4 and 8, 2 is returned,
     * and the last two bytes only feed the history.
     */
    fun translate(
        channel: Int,
        src: ByteArray,
        srcOffset: Int,
        numBytes: Int,
        dst: FloatArray,
        dstOffset: Int,
        decimation: Int = 1
    ): Int {
        require(channel in 0 until channelCount) { "Invalid channel: $channel" }
        require(srcOffset + numBytes <= src.size) { "Source overflow" }
        require(dstOffset + numBytes / decimation <= dst.size) { "Dest overflow" }

        val fifo = fifos[channel]
        var fifoPos = fifoPositions[channel]
        var writeIdx = dstOffset
        var decCount = 0

        var i = 0
        while (i < numBytes) {
            fifo[fifoPos] = src[srcOffset + i].toInt() and 0xFF
            decCount++
            if (decCount >= decimation) {
                var sum = 0.0
                for (t in 0 until CTABLES) {
                    // a walks the oldest six bytes of the 12-byte window forward from fifoPos -
                    // 11; b walks back from the byte just written and is bit-reversed so its bits
                    // line up with the mirrored half of the filter.
                    val a = fifo[(fifoPos - (CTABLES * 2 - 1) + t) and FIFO_MASK]
                    val b = fifo[(fifoPos - t) and FIFO_MASK]
                    val revB = reverseBits[b]
                    sum += ctablesLsbf[t][a] + ctablesLsbf[t][revB]
                }
                // The sum is halved and then clamped to [-1, 1].
                dst[writeIdx++] = (sum * OUTPUT_GAIN).toFloat().coerceIn(-1f, 1f)
                decCount = 0
            }
            fifoPos = (fifoPos + 1) and FIFO_MASK
            i++
        }
        // Storing the position lets the next call on this channel continue the same history.
        fifoPositions[channel] = fifoPos
        return writeIdx - dstOffset
    }


    /**
     * Reads bytes laid out as channel 0, 1, ... for each byte index and writes samples interleaved
     * the same way from dstOffset. It returns frames written, not floats. A byte whose index lies
     * past src.size is skipped, and that channel's buffer and position do not advance for it.
     */
    fun translateInterleaved(
        src: ByteArray,
        numBytesPerChannel: Int,
        dst: FloatArray,
        dstOffset: Int = 0,
        decimation: Int = 1
    ): Int {
        var writeIdx = 0
        var decCount = 0

        for (i in 0 until numBytesPerChannel) {
            for (ch in 0 until channelCount) {
                val byteIdx = i * channelCount + ch
                if (byteIdx < src.size) {
                    val fifo = fifos[ch]
                    fifo[fifoPositions[ch]] = src[byteIdx].toInt() and 0xFF
                    fifoPositions[ch] = (fifoPositions[ch] + 1) and FIFO_MASK
                }
            }

            // Decimation counts frames, not bytes, so all channels emit on the same frame.
            decCount++
            if (decCount >= decimation) {
                for (ch in 0 until channelCount) {
                    val fifo = fifos[ch]
                    val sum = if (decimation <= 1) {
                        var acc = 0.0
                        for (t in 0 until CTABLES) {
                            // Positions have already moved past the byte just written, hence the
                            // -1 that the single-channel methods do not need.
                            val a = fifo[(fifoPositions[ch] - 1 - (CTABLES * 2 - 1) + t) and FIFO_MASK]
                            val b = fifo[(fifoPositions[ch] - 1 - t) and FIFO_MASK]
                            val revB = reverseBits[b]
                            acc += ctablesLsbf[t][a] + ctablesLsbf[t][revB]
                        }
                        acc
                    } else {
                        // Full FIR over per-byte bit sums when decimating.
                        var acc = 0.0
                        val baseIdx = (fifoPositions[ch] - 1) and FIFO_MASK
                        for (t in 0 until HTAPS) {
                            // The window spans 96 bytes: a walks the oldest 48 forward and b the
                            // newest 48 backward, and both share htaps[t]. Each byte gets one
                            // weight for all eight of its bits, and dividing by 8 averages them.
                            val a = fifo[(baseIdx - (HTAPS * 2 - 1) + t) and FIFO_MASK]
                            val b = fifo[(baseIdx - t) and FIFO_MASK]
                            acc += (byteSums[a] + byteSums[b]) * htaps[t]
                        }
                        acc / 8.0
                    }
                    dst[dstOffset + writeIdx * channelCount + ch] = (sum * OUTPUT_GAIN).toFloat().coerceIn(-1f, 1f)
                }
                writeIdx++
                decCount = 0
            }
        }
        return writeIdx
    }

    /**
     * Handles the per-channel buffer like translate but switches to the 96-byte filter when
     * decimation is above 1. It rejects input whose length is not a multiple of decimation, so no
     * trailing bytes are left without an output, and it returns numBytes / decimation floats.
     */
    fun translateBlock(
        channel: Int,
        src: ByteArray,
        srcOffset: Int,
        numBytes: Int,
        dst: FloatArray,
        dstOffset: Int,
        decimation: Int
    ): Int {
        require(channel in 0 until channelCount) { "Invalid channel: $channel" }
        require(srcOffset + numBytes <= src.size) { "Source overflow" }
        require(numBytes % decimation == 0) { "numBytes must be multiple of decimation" }

        val fifo = fifos[channel]
        var fifoPos = fifoPositions[channel]
        var writeIdx = dstOffset
        var decCount = 0

        for (i in 0 until numBytes) {
            fifo[fifoPos] = src[srcOffset + i].toInt() and 0xFF
            decCount++
            if (decCount >= decimation) {
                var sum = 0.0
                if (decimation <= 1) {
                    for (t in 0 until CTABLES) {
                        val a = fifo[(fifoPos - (CTABLES * 2 - 1) + t) and FIFO_MASK]
                        val b = fifo[(fifoPos - t) and FIFO_MASK]
                        val revB = reverseBits[b]
                        sum += ctablesLsbf[t][a] + ctablesLsbf[t][revB]
                    }
                } else {
                    // Full FIR over per-byte bit sums when decimating.
                    val baseIdx = fifoPos
                    for (t in 0 until HTAPS) {
                        val a = fifo[(baseIdx - (HTAPS * 2 - 1) + t) and FIFO_MASK]
                        val b = fifo[(baseIdx - t) and FIFO_MASK]
                        sum += (byteSums[a] + byteSums[b]) * htaps[t]
                    }
                    sum /= 8.0
                }
                dst[writeIdx++] = (sum * OUTPUT_GAIN).toFloat().coerceIn(-1f, 1f)
                decCount = 0
            }
            fifoPos = (fifoPos + 1) and FIFO_MASK
        }
        fifoPositions[channel] = fifoPos
        return writeIdx - dstOffset
    }

    /**
     * Puts every channel back in its construction state, so later output no longer depends on
     * earlier input.
     */
    fun reset() {
        for (i in 0 until channelCount) {
            fifos[i].fill(0x69)
            fifoPositions[i] = 0
        }
    }
}
