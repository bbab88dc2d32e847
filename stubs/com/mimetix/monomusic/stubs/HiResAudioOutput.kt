package com.mimetix.monomusic.stubs

import android.media.AudioFormat
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for a hi-res audio output. Robolectric's audio system reports 192 kHz as the highest
 * sample rate (AudioSystem.SAMPLE_RATE_HZ_MAX, copied to AudioFormat's), so AudioTrack rejects the
 * 352.8 kHz PCM that DSD decodes to; devices with hi-res output (Android's own limit is 768 kHz)
 * accept it. This raises both limits to 768 kHz for the rest of the test JVM (they are computed once,
 * when the classes load, so a shadow of the native query would come too late once another test has
 * loaded them).
 */
object HiResAudioOutput {
    fun install() {
        ReflectionHelpers.setStaticField(Class.forName("android.media.AudioSystem"), "SAMPLE_RATE_HZ_MAX", 768_000)
        ReflectionHelpers.setStaticField(AudioFormat::class.java, "SAMPLE_RATE_HZ_MAX", 768_000)
    }
}
