package com.mimetix.monomusic.stubs

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Stand-in for the audio hardware's pace. Robolectric's AudioTrack counts every written frame as
 * played at once, so a player would race through a song in no time. This one plays at the track's
 * sample rate on the (Robolectric) clock: the playback head is the frames due since play, paused
 * time excluded, never more than were written. Use with `@Config(shadows = [PacedAudioTrack::class])`.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var startedAt = -1L

    @Implementation
    override fun play() {
        super.play()
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        if (startedAt >= 0) playedMs += SystemClock.uptimeMillis() - startedAt
        startedAt = -1
    }

    @Implementation
    protected fun native_stop() = native_pause()

    @Implementation
    override fun flush() {
        super.flush()
        playedMs = 0
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val ms = playedMs + if (startedAt >= 0) SystemClock.uptimeMillis() - startedAt else 0
        return minOf(super.getPlaybackHeadPosition().toLong(), ms * track.sampleRate / 1000).toInt()
    }
}
