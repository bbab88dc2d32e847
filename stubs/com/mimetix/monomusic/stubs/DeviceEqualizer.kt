package com.mimetix.monomusic.stubs

import android.media.audiofx.Equalizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implements

/**
 * Stand-in for a device's equalizer engine. Robolectric's Equalizer keeps the values set on it but
 * describes an engine with five bands of level range 0..0, centre 0 Hz and no presets, so nothing set
 * could be told apart. This one answers like a common five-band engine: -15..+15 dB, centres 60 Hz to
 * 14 kHz, three named presets. Use with `@Config(shadows = [SessionAudioEffect::class, DeviceEqualizer::class])`.
 */
@Implements(Equalizer::class)
class DeviceEqualizer : SessionAudioEffect() {
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val p = parameter.duplicate().order(ByteOrder.nativeOrder())
        val arg = if (p.limit() >= 8) p.getInt(4) else 0
        val value: ByteBuffer = when (p.getInt(0)) {
            Equalizer.PARAM_NUM_BANDS -> shorts(CENTRES_MHZ.size)
            Equalizer.PARAM_LEVEL_RANGE -> shorts(-1500, 1500)
            Equalizer.PARAM_CENTER_FREQ -> ints(CENTRES_MHZ[arg])
            Equalizer.PARAM_BAND_LEVEL -> shorts(0)
            Equalizer.PARAM_GET_NUM_OF_PRESETS -> shorts(PRESETS.size)
            Equalizer.PARAM_GET_PRESET_NAME -> ByteBuffer.wrap(PRESETS[arg].toByteArray() + ByteArray(1))
            else -> return super.getDefaultParameter(parameter)
        }
        return Optional.of(value)
    }

    private fun shorts(vararg v: Int) = ByteBuffer.allocate(2 * v.size).order(ByteOrder.nativeOrder())
        .apply { v.forEach { putShort(it.toShort()) }; rewind() }

    private fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).order(ByteOrder.nativeOrder())
        .apply { v.forEach { putInt(it) }; rewind() }

    companion object {
        val CENTRES_MHZ = intArrayOf(60_000, 230_000, 910_000, 3_600_000, 14_000_000)
        val PRESETS = listOf("Normal", "Classical", "Rock")
    }
}
