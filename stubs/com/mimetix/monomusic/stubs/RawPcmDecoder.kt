package com.mimetix.monomusic.stubs

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Stand-in for the platform's raw-audio codec ("audio/raw"), which Robolectric's empty codec list
 * lacks: ExoPlayer routes PCM (WAV, and the PCM the DSD extractors produce) through such a codec
 * before the audio sink. This registers one that copies its input to its output unchanged.
 */
object RawPcmDecoder {
    private const val NAME = "stub.audio.raw.decoder"

    fun install() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW) }
        val capabilities: MediaCodecInfo.CodecCapabilities =
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(false).setIsSoftwareOnly(true)
                .setCapabilities(capabilities).build()
        )
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024) { input, output -> output.put(input) })
    }
}
