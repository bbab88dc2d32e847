/*
 * Exercises the transport and queue controls through the player view model and MusicController
 * while WAVs play through the harness. After each step the test waits until the Media3 player
 * shows the expected state. Pausing and the sleep timer both fade the volume before pausing, and
 * the tests sample the volume during their waits to catch the fade.
 */
package com.mimetix.monomusic.player

import androidx.media3.common.Player
import com.mimetix.monomusic.PlayerHarness
import com.mimetix.monomusic.PlayerTest
import com.mimetix.monomusic.utils.SettingsManager
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.mimetix.monomusic.stubs.PacedAudioTrack

/** Playing, stepping through and arranging the queue from the player screen's view models. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class PlaybackTest : PlayerTest() {
    @Test
    fun playPauseResumeSeekStepAndModes() {
        val dir = Files.createTempDirectory("music").toFile()
        PlayerHarness.wavs(dir, "a", "b", "c")
        val h = PlayerHarness(dir).also { harness = it }
        val songs = h.scan(3)

        h.music.playSong(songs[0], songs)
        h.waitUntil("a playing") { h.player.isPlaying && h.current() == "a" }
        assertEquals(listOf("a", "b", "c"), h.queue())
        // Playback has to be well under way before the pause fade starts.
        h.waitUntil("position moves") { h.player.currentPosition > 500 }

        // A tap on play while the pause still fades out plays on.
        h.playerVm.togglePlay()
        // 300 ms falls inside the fade, so the second toggle arrives before the pause has taken
        // effect.
        h.idle(300)
        h.playerVm.togglePlay()
        // Long enough for any fade to finish, so a pause would have happened by now.
        h.idle(3000)
        assertTrue("plays on after a tap during the fade-out", h.player.isPlaying)
        h.waitUntil("full volume again") { h.player.volume == 1f }

        h.playerVm.togglePlay()
        val volumes = mutableListOf<Float>()
        // The volume is sampled on every poll, so a fade shows up as values between 0 and 1.
        h.waitUntil("paused") { volumes += h.player.volume; !h.player.isPlaying }
        assertTrue("fades out before pausing: $volumes", volumes.any { it > 0f && it < 1f })
        h.playerVm.togglePlay()
        h.waitUntil("resumed at full volume") { h.player.isPlaying && h.player.volume == 1f }

        h.playerVm.seekTo(10_000)
        // Checked against a window, because playback moves on between the seek and the check.
        h.waitUntil("seeked") { h.player.currentPosition in 10_000..12_000 }
        h.playerVm.playNext()
        h.waitUntil("b") { h.current() == "b" }
        h.playerVm.playPrevious()
        h.waitUntil("back to a") { h.current() == "a" }

        h.playerVm.cyclePlayMode()
        // From the starting mode, one press gives shuffle with repeat all and the next gives
        // repeat one, and the mode is also saved in settings.
        h.waitUntil("shuffle, repeat all") { h.player.shuffleModeEnabled && h.player.repeatMode == Player.REPEAT_MODE_ALL }
        h.playerVm.cyclePlayMode()
        h.waitUntil("repeat one") { !h.player.shuffleModeEnabled && h.player.repeatMode == Player.REPEAT_MODE_ONE }
        assertEquals(Player.REPEAT_MODE_ONE, SettingsManager.playbackRepeatMode.value)
    }

    @Test
    fun queueEditsThenSleepTimerFadesAndPauses() {
        val dir = Files.createTempDirectory("music").toFile()
        PlayerHarness.wavs(dir, "a", "b", "c", "d", "e")
        val h = PlayerHarness(dir).also { harness = it }
        val (a, b, c, d, e) = h.scan(5)
        // The playlist the controller shows to the UI, compared against the player's own queue.
        fun shown() = h.music.currentPlaylist.value.map { it.title }

        h.music.playSong(a, listOf(a, b, c))
        h.waitUntil("a playing") { h.player.isPlaying && h.current() == "a" && h.queue().size == 3 }
        h.playerVm.playSongNext(d)
        // Inserted right after the current song.
        h.waitUntil("d next") { h.queue() == listOf("a", "d", "b", "c") }
        h.music.playSongsNext(listOf(e, c))
        // e and c go after a in that order; c leaves its old place, so the queue holds no
        // duplicate.
        h.waitUntil("e, c next") { h.queue() == listOf("a", "e", "c", "d", "b") }
        h.music.addToQueue(d)
        // d is already in the queue, so adding it moves it to the end.
        h.waitUntil("d last") { h.queue() == listOf("a", "e", "c", "b", "d") }
        assertEquals(h.queue(), shown())
        h.playerVm.moveSongToQueueTop(c)
        h.waitUntil("c on top") { h.queue() == listOf("c", "a", "e", "b", "d") }
        // Moving a song above the current one does not change what is playing.
        h.waitUntil("a still current and playing") { h.current() == "a" && h.player.isPlaying }
        assertEquals(h.queue(), shown())
        h.waitUntil("a past 2 s") { h.player.currentPosition > 2000 }
        h.playerVm.clearQueueKeepCurrent()
        h.waitUntil("only a left") { h.queue() == listOf("a") }
        assertEquals(listOf("a"), shown())
        // Clearing the queue keeps a's position.
        h.waitUntil("a still playing from where it was") { h.player.isPlaying && h.player.currentPosition > 2000 }

        h.playerVm.cyclePlayMode()
        h.playerVm.cyclePlayMode()
        // The same two presses as in the first test end at repeat one, so a loops and only the
        // timer can stop playback.
        h.waitUntil("repeat one") { h.player.repeatMode == Player.REPEAT_MODE_ONE }
        h.playerVm.setSleepTimer(1)
        // After 58 s the test expects 1 to 3 s left, which puts the timer at about a minute, with
        // playback still at full volume.
        repeat(58) { h.idle(1000) }
        assertTrue(h.player.isPlaying && h.player.volume == 1f && h.playerVm.sleepTimerRemaining.value in 1000..3000)
        val volumes = mutableListOf<Float>()
        h.waitUntil("paused by the timer") { volumes += h.player.volume; !h.player.isPlaying }
        assertTrue("fades out: $volumes", volumes.any { it > 0f && it < 1f })
        // Once the timer has paused playback, its remaining time reads 0.
        assertEquals(0L, h.playerVm.sleepTimerRemaining.value)
    }
}
