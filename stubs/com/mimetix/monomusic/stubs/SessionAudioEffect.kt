package com.mimetix.monomusic.stubs

import android.media.audiofx.AudioEffect
import android.os.Parcel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect

/**
 * Stand-in for the audio framework attaching an effect to an audio session. Robolectric's
 * AudioEffect shadow records created effects (with their session, for `getAudioEffects()`) only
 * up to SDK 29; from SDK 30 on the native set-up has more parameters and the effect is made but
 * never recorded. This records it the same way. Use with `@Config(shadows = [SessionAudioEffect::class])`
 * (DeviceEqualizer builds on it, so Equalizers are recorded as well).
 */
@Implements(AudioEffect::class)
open class SessionAudioEffect : ShadowAudioEffect() {
    @Implementation(minSdk = 30)
    protected fun native_setup(
        self: Any?, type: String?, uuid: String?, priority: Int, audioSession: Int, deviceType: Int,
        deviceAddress: String?, id: IntArray?, desc: Array<Any?>?, attributionSource: Parcel?, probe: Boolean,
    ): Int = native_setup(self, type, uuid, priority, audioSession, id, desc, null)
}
