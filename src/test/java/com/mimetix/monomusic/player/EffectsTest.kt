/*
 * Drives the player view model's sound controls while a WAV plays and checks them on the Android
 * audio effect objects that Robolectric records, then reads them back through refreshEqInfo. A
 * second test plays a WAV and then a file whose samples are all zero, checking that the visualizer
 * bars rise with sound and lie flat in silence.
 */
package com.mimetix.monomusic.player

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import com.mimetix.monomusic.PlayerHarness
import com.mimetix.monomusic.PlayerTest
import com.mimetix.monomusic.TestLibrary
import com.mimetix.monomusic.stubs.DeviceEqualizer
import com.mimetix.monomusic.stubs.PacedAudioTrack
import com.mimetix.monomusic.stubs.SessionAudioEffect
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioEffect

/** The player screen's sound panel (equalizer, bass boost, virtualizer, speed and pitch) and its bars. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class, SessionAudioEffect::class, DeviceEqualizer::class])
class EffectsTest : PlayerTest() {
    @Test
    fun effectsReachTheAudioEffectsAndReadBack() {
        val dir = Files.createTempDirectory("music").toFile()
        PlayerHarness.wavs(dir, "a")
        val h = PlayerHarness(dir).also { harness = it }
        h.music.playSong(h.scan(1)[0])
        h.waitUntil("a playing") { h.player.isPlaying }
        // Every effect created so far; the test takes the last Equalizer as the one on the playing
        // session.
        val effects = ShadowAudioEffect.getAudioEffects()
        val eq = effects.filterIsInstance<Equalizer>().last()
        val vm = h.playerVm

        vm.setEqEnabled(true)
        vm.setEqPreset(2)
        vm.setBassBoostEnabled(true)
        vm.setVirtualizerEnabled(true)
        // Waited for rather than asserted at once, and the bass boost and virtualizer are checked
        // only after it.
        h.waitUntil("preset 2 on") { eq.enabled && eq.currentPreset == 2.toShort() }
        assertTrue(effects.filterIsInstance<BassBoost>().last().enabled)
        assertTrue(effects.filterIsInstance<Virtualizer>().last().enabled)
        // eqInfo is refreshed explicitly and then waited on until it shows preset 2.
        vm.refreshEqInfo()
        h.waitUntil("eq info") { vm.eqInfo.value?.currentPreset == 2 }
        val info = vm.eqInfo.value!!
        assertEquals(listOf(true, true, true, true), listOf(info.available, info.enabled, info.bassBoostEnabled, info.virtualizerEnabled))
        assertEquals(DeviceEqualizer.PRESETS, info.presets)

        // Ten levels in millibels, the last being the 16 kHz band: +6 dB on the first three and -9
        // dB on the last.
        vm.setEqBands(listOf(600, 600, 600, 0, 0, 0, 0, 0, 0, -900))
        // The device's 14 kHz band takes the curve between 8 kHz (0) and 16 kHz (-9 dB) on a log scale: -7.27 dB.
        h.waitUntil("bands set") { eq.getBandLevel(0) == 600.toShort() && eq.getBandLevel(4) == (-727).toShort() }
        vm.refreshEqInfo()
        // Custom band levels read back as preset -1.
        h.waitUntil("bands read back") { vm.eqInfo.value?.currentPreset == -1 }
        // The levels read back are the device's bands, so the last one is -727, not the -900 that
        // was set.
        assertEquals(600, vm.eqInfo.value!!.bandLevels.first())
        assertEquals(-727, vm.eqInfo.value!!.bandLevels.last())

        vm.setPitchLocked(false) // locked by default
        vm.setPlaybackSpeed(1.5f)
        vm.setPlaybackPitch(0.8f)
        h.waitUntil("speed and pitch") { h.player.playbackParameters.speed == 1.5f && h.player.playbackParameters.pitch == 0.8f }
        vm.setPitchLocked(true)
        // With the lock back on, the pitch returns to 1.0 while the speed stays at 1.5.
        h.waitUntil("pitch locked") { h.player.playbackParameters.pitch == 1.0f && h.player.playbackParameters.speed == 1.5f }
    }

    @Test
    fun barsMoveWithMusicAndLieFlatInSilence() {
        val dir = Files.createTempDirectory("music").toFile()
        PlayerHarness.wavs(dir, "music")
        val silence = TestLibrary.wav(File(dir, "silence.wav"), 20.0)
        // Zeroes everything after the 44-byte WAV header, leaving 20 s of silence behind a valid
        // header.
        RandomAccessFile(silence, "rw").use { it.seek(44); it.write(ByteArray((silence.length() - 44).toInt())) }
        val h = PlayerHarness(dir).also { harness = it }
        val (music, quiet) = h.scan(2)
        val bars = h.playerVm.visualizerFrequences

        h.music.playSong(music, listOf(music))
        // The thresholds, 0.3 for sound and 0.03 for silence, keep a clear margin between the two
        // states.
        h.waitUntil("bars up") { h.player.isPlaying && bars.value.max() > 0.3f }
        h.music.playSong(quiet, listOf(quiet))
        // The position has to pass 1 s, so that bars left over from the first song have had time
        // to fall.
        h.waitUntil("bars flat") { h.current() == "silence" && h.player.currentPosition > 1000 && bars.value.max() <= 0.03f }
    }
}
