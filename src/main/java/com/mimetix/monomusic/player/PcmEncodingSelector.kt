/*
 * Chooses a PCM output encoding for AudioTrack by testing which encoding, sample rate and channel
 * layout combinations the device accepts, and publishes the chosen combination through a state
 * flow. selectBestEncoding builds candidate rates from the source rate and the device output rate,
 * maps the channel count to a layout, then tries encodings from highest precision downward. It
 * asks getMinBufferSize whether each encoding and rate pair works. The first accepted pair is
 * stored in lastSelection and returned; if none is accepted, 16-bit is returned.
 */
package com.mimetix.monomusic.player

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PcmEncodingSelector {
    private const val TAG = "PcmEncodingSelector"

    data class AutoPcmSelection(
        val encoding: Int,
        val sampleRate: Int,
        val channelCount: Int
    )

    /**
     * Holds null until selectBestEncoding records a result; the early 16-bit return does not
     * update it, so it keeps any earlier selection.
     */
    private val _lastSelection = MutableStateFlow<AutoPcmSelection?>(null)
    val lastSelection: StateFlow<AutoPcmSelection?> = _lastSelection.asStateFlow()

    /**
     * Order matters: the outer loop walks this array first, so float at the device rate wins over
     * 32-bit at the source rate.
     */
    private val ENCODING_PRIORITY = intArrayOf(
        AudioFormat.ENCODING_PCM_FLOAT,
        AudioFormat.ENCODING_PCM_32BIT,
        AudioFormat.ENCODING_PCM_24BIT_PACKED,
        AudioFormat.ENCODING_PCM_16BIT
    )

    fun selectBestEncoding(
        context: Context,
        pcmSampleRate: Int,
        channelCount: Int
    ): Int {
        val deviceOutputSampleRate = getDeviceOutputSampleRate(context)
        /**
         * The source rate comes first so it is preferred; the device rate is added only when known
         * and different, e.g. 44100 and 48000 give [44100, 48000], while 48000 and 48000 give
         * [48000].
         */
        val sampleRates = buildList {
            if (pcmSampleRate > 0) add(pcmSampleRate)
            if (deviceOutputSampleRate > 0 && deviceOutputSampleRate != pcmSampleRate) {
                add(deviceOutputSampleRate)
            }
        }

        /**
         * A count of zero or below is treated as stereo.
         */
        val safeChannelCount = if (channelCount > 0) channelCount else 2
        val channelConfig = channelConfig(safeChannelCount)

        // Unsupported channel layouts fall back to 16-bit without probing
        if (channelConfig == AudioFormat.CHANNEL_OUT_DEFAULT || sampleRates.isEmpty()) {
            return AudioFormat.ENCODING_PCM_16BIT
        }

        ENCODING_PRIORITY.forEach { encoding ->
            for (sampleRate in sampleRates) {
                if (isEncodingSupported(sampleRate, channelConfig, encoding)) {
                    _lastSelection.value = AutoPcmSelection(
                        encoding = encoding,
                        sampleRate = sampleRate,
                        channelCount = safeChannelCount
                    )
                    Log.d(
                        TAG,
                        "Auto select encoding=$encoding rate=$sampleRate channels=$safeChannelCount"
                    )
                    return encoding
                }
            }
        }

        /**
         * Always true here because empty rates returned earlier; this records 16-bit at the first
         * candidate rate.
         */
        if (sampleRates.isNotEmpty()) {
            _lastSelection.value = AutoPcmSelection(
                encoding = AudioFormat.ENCODING_PCM_16BIT,
                sampleRate = sampleRates.first(),
                channelCount = safeChannelCount
            )
        }
        Log.w(
            TAG,
            "Auto select fallback to PCM_16BIT (rate=$pcmSampleRate, outputRate=$deviceOutputSampleRate, channels=$safeChannelCount)"
        )
        return AudioFormat.ENCODING_PCM_16BIT
    }

    private fun getDeviceOutputSampleRate(context: Context): Int {
        // Returns 0 when the service is missing or the property is absent or not numeric, which
        // leaves the device rate out of the candidates.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return 0
        return audioManager
            .getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            ?.toIntOrNull()
            ?: 0
    }

    private fun isEncodingSupported(
        sampleRate: Int,
        channelConfig: Int,
        encoding: Int
    ): Boolean {
        if (sampleRate <= 0) return false
        // getMinBufferSize reports an unsupported combination through these error codes, so any
        // other value counts as support.
        val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding)
        return bufferSize != AudioTrack.ERROR && bufferSize != AudioTrack.ERROR_BAD_VALUE
    }

    /**
     * Counts without a listed layout, such as 3 or 5, map to CHANNEL_OUT_DEFAULT, which makes the
     * caller skip testing.
     */
    private fun channelConfig(channelCount: Int): Int {
        return when (channelCount) {
            1 -> AudioFormat.CHANNEL_OUT_MONO
            2 -> AudioFormat.CHANNEL_OUT_STEREO
            4 -> AudioFormat.CHANNEL_OUT_QUAD
            6 -> AudioFormat.CHANNEL_OUT_5POINT1
            8 -> AudioFormat.CHANNEL_OUT_7POINT1_SURROUND
            else -> AudioFormat.CHANNEL_OUT_DEFAULT
        }
    }
}
