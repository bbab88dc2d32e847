package com.mimetix.monomusic.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Audio Processor that intercepts the audio stream for FFT analysis.
 * It records PCM audio samples and performs a Fast Fourier Transform to
 * extract frequency spectrum data for the visualizer.
 */
class VisualizerAudioProcessor(private val visualizerManager: AudioVisualizerManager) :
    BaseAudioProcessor() {

    // The FFT size must be a power of 2 for the algorithm
    private val FFT_SIZE = 2048
    private val SAMPLE_SIZE = FFT_SIZE * 2

    // Accumulate samples to perform FFT
    private var accumulatedSamples = 0

    private val fftReal = FloatArray(FFT_SIZE)
    private val fftImag = FloatArray(FFT_SIZE)

    // Window function to reduce spectral leakage
    private val window = FloatArray(FFT_SIZE) { i ->
        (0.54 - 0.46 * cos(2.0 * PI * i / (FFT_SIZE - 1))).toFloat() // Hamming window
    }

    private var sampleRate = 44100
    private var channelCount = 2
    private var inputEncoding = C.ENCODING_PCM_16BIT
    private var bytesPerSample = 2

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        this.sampleRate = inputAudioFormat.sampleRate
        this.channelCount = inputAudioFormat.channelCount
        this.inputEncoding = inputAudioFormat.encoding
        // Encodings not listed here are read as 16-bit samples.
        this.bytesPerSample = when (inputEncoding) {
            C.ENCODING_PCM_16BIT -> 2
            C.ENCODING_PCM_24BIT -> 3
            C.ENCODING_PCM_32BIT -> 4
            C.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) return

        // Make a copy for the FFT processing without modifying the original if needed
        val remaining = inputBuffer.remaining()
        val outputBuffer = replaceOutputBuffer(remaining)

        // Save original position
        val oldPosition = inputBuffer.position()

        // Pass the raw bytes directly to the output buffer so playback continues normally.
        outputBuffer.put(inputBuffer)
        // Flip sets the limit to the copied bytes so playback reads them from position 0.
        outputBuffer.flip()

        // Reset position to process it for FFT
        inputBuffer.position(oldPosition)
        // processAudioData moves the position, so it is then set to the end and the whole input
        // counts as consumed.
        processAudioData(inputBuffer)

        // Make sure we consumed everything
        inputBuffer.position(oldPosition + remaining)
    }

    private fun processAudioData(buffer: ByteBuffer) {
        // Only the first channel is analysed. For stereo 16-bit, a frame is 4 bytes and 2 of them
        // are skipped per frame.
        val frameSize = channelCount * bytesPerSample
        while (buffer.remaining() >= frameSize) {
            // Read first channel sample
            val sample = readSample(buffer)
            
            // Skip other channels
            if (channelCount > 1) {
                val skipBytes = (channelCount - 1) * bytesPerSample
                if (buffer.remaining() < skipBytes) {
                    buffer.position(buffer.position() - bytesPerSample)
                    break
                }
                buffer.position(buffer.position() + skipBytes)
            }

            // This guard keeps the index within the arrays, and the next block fires the FFT once
            // the buffer fills.
            if (accumulatedSamples < FFT_SIZE) {
                fftReal[accumulatedSamples] = sample
                fftImag[accumulatedSamples] = 0f
                accumulatedSamples++
            }

            // Once we have FFT_SIZE samples, run the FFT
            if (accumulatedSamples >= FFT_SIZE) {
                // computeFFT works in place, so windowing and the transform act on a copy, while
                // fftReal keeps raw samples for the half overlap below.
                val realCopy = fftReal.clone()
                val imagCopy = FloatArray(FFT_SIZE)

                // Apply window
                for (i in 0 until FFT_SIZE) {
                    realCopy[i] = realCopy[i] * window[i]
                }

                computeFFT(realCopy, imagCopy, FFT_SIZE)

                // Pass the spectrum to the manager
                visualizerManager.processFftFromProcessor(realCopy, imagCopy)

                // Overlap half for next FFT
                System.arraycopy(fftReal, FFT_SIZE / 2, fftReal, 0, FFT_SIZE / 2)
                // Keeping the newer half means a new FFT runs every 1024 frames. At 44100 Hz that
                // is about 23 ms between spectra.
                accumulatedSamples = FFT_SIZE / 2
            }
        }
    }

    override fun onFlush() {
        accumulatedSamples = 0
        fftReal.fill(0f)
        fftImag.fill(0f)
    }

    private fun readSample(buffer: ByteBuffer): Float {
        return when (inputEncoding) {
            C.ENCODING_PCM_16BIT -> {
                val low = buffer.get().toInt() and 0xff
                val high = buffer.get().toInt() shl 8
                // Converting to Short keeps the sign, and dividing by 32768 maps the value to [-1,
                // 1).
                val shortVal = (high or low).toShort()
                shortVal / 32768.0f
            }

            C.ENCODING_PCM_24BIT -> {
                val b1 = buffer.get().toInt() and 0xff
                val b2 = buffer.get().toInt() and 0xff
                // The top byte is left unmasked so its sign extends through the Int. For example,
                // bytes FF FF FF give -1.
                val b3 = buffer.get().toInt() shl 16
                val intVal = b3 or (b2 shl 8) or b1
                // Signed 24-bit to float
                (intVal.toFloat() / 8388608.0f).coerceIn(-1f, 1f)
            }

            C.ENCODING_PCM_32BIT -> {
                val b1 = buffer.get().toInt() and 0xff
                val b2 = buffer.get().toInt() and 0xff
                val b3 = buffer.get().toInt() and 0xff
                val b4 = buffer.get().toInt() shl 24
                val intVal = b4 or (b3 shl 16) or (b2 shl 8) or b1
                (intVal.toFloat() / 2147483648.0f).coerceIn(-1f, 1f)
            }

            C.ENCODING_PCM_FLOAT -> {
                // Read 4 bytes to form a float
                val b1 = buffer.get().toInt() and 0xff
                val b2 = buffer.get().toInt() and 0xff
                val b3 = buffer.get().toInt() and 0xff
                val b4 = buffer.get().toInt() shl 24
                val intVal = b4 or (b3 shl 16) or (b2 shl 8) or b1
                // Bytes are assembled little-endian and reinterpreted as IEEE float bits.
                java.lang.Float.intBitsToFloat(intVal).coerceIn(-1f, 1f)
            }

            else -> {
                val low = buffer.get().toInt() and 0xff
                val high = buffer.get().toInt() shl 8
                val shortVal = (high or low).toShort()
                shortVal / 32768.0f
            }
        }
    }

    /**
     * A basic in-place Radix-2 Cooley-Tukey Fast Fourier Transform
     */
    private fun computeFFT(real: FloatArray, imag: FloatArray, n: Int) {
        // The bit-reversal permutation reorders entries so the butterflies below can run in place.
        // n must be a power of two.
        var j = 0
        for (i in 0 until n - 1) {
            if (i < j) {
                var temp = real[i]
                real[i] = real[j]
                real[j] = temp
                temp = imag[i]
                imag[i] = imag[j]
                imag[j] = temp
            }
            var k = n / 2
            while (k <= j) {
                j -= k
                k /= 2
            }
            j += k
        }

        // Each pass doubles the butterfly span l, so 2048 points take 11 passes.
        var l = 2
        while (l <= n) {
            val l2 = l / 2
            val wAngle = -2.0 * PI / l
            val wReal = cos(wAngle).toFloat()
            val wImag = sin(wAngle).toFloat()
            var wReal2 = 1.0f
            var wImag2 = 0.0f
            for (j2 in 0 until l2) {
                var i = j2
                while (i < n) {
                    val i2 = i + l2
                    val tempReal = wReal2 * real[i2] - wImag2 * imag[i2]
                    val tempImag = wReal2 * imag[i2] + wImag2 * real[i2]
                    real[i2] = real[i] - tempReal
                    imag[i2] = imag[i] - tempImag
                    real[i] += tempReal
                    imag[i] += tempImag
                    i += l
                }
                // The twiddle factor is rotated by complex multiplication instead of calling cos
                // and sin for every j2.
                val tempWreal = wReal2 * wReal - wImag2 * wImag
                wImag2 = wReal2 * wImag + wImag2 * wReal
                wReal2 = tempWreal
            }
            l *= 2
        }
    }
}
