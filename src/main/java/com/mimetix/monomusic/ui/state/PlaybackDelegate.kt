/*
 * Wraps the music controller for the UI, forwarding playback commands to it directly. A coroutine
 * started at construction polls the controller every 500 ms to republish position and duration.
 * The same loop fills in the duration of remote songs stored with zero duration, through the
 * repository and the onAllSongsUpdate callback. It also saves the last song id and position
 * through SettingsManager from time to time. getCurrentSong is read on every tick, so it should
 * return the song now playing.
 */
package com.mimetix.monomusic.ui.state

import android.app.Application

import com.mimetix.monomusic.data.MusicRepository
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.player.MusicController
import com.mimetix.monomusic.utils.SettingsManager

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlaybackDelegate(
    private val application: Application,
    private val scope: CoroutineScope,
    private val musicController: MusicController,
    private val repository: MusicRepository,
    private val getCurrentSong: () -> Song?,
    private val onAllSongsUpdate: ((Song) -> Song) -> Unit
) {
    val isPlaying: StateFlow<Boolean> = musicController.isPlaying
    val playWhenReady: StateFlow<Boolean> = musicController.playWhenReady
    val repeatMode: StateFlow<Int> = musicController.repeatMode
    val shuffleModeEnabled: StateFlow<Boolean> = musicController.shuffleModeEnabled
    val visualizerFrequences: StateFlow<FloatArray> = musicController.visualizerFrequences

    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition = _currentPosition.asStateFlow()

    private val _duration = MutableStateFlow(0L)
    val duration = _duration.asStateFlow()

    val sleepTimerRemaining = musicController.sleepTimerRemaining

    init {
        startProgressUpdate()
    }

    /**
     * Blacklisted songs are dropped from the queue and the start index is found by id, so the
     * index refers to the filtered list. If the song is not in allSongs, nothing happens and
     * onManualSelect is not called.
     */
    fun playSong(song: Song, allSongs: List<Song>, onManualSelect: (Song) -> Unit) {
        if (song.isBlacklisted) return
        val activePlaylist = allSongs.filter { !it.isBlacklisted }
        val index = activePlaylist.indexOfFirst { it.id == song.id }
        if (index != -1) {
            onManualSelect(song)
            musicController.setPlaylistAndPlay(activePlaylist, index)
        }
    }

    fun togglePlay(currentSong: Song?, onQueueEmpty: (Song) -> Unit) {
        // With an empty queue there is nothing to toggle, so the current song is handed to
        // onQueueEmpty instead. If there is no current song, the call does nothing.
        if (musicController.mediaItemCount.value == 0) {
            currentSong?.let { onQueueEmpty(it) }
            return
        }
        musicController.togglePlay()
    }

    fun playNext() = musicController.next()
    fun playPrevious() = musicController.previous()
    fun seekTo(position: Long) = musicController.seekTo(position)
    fun toggleRepeatMode() = musicController.toggleRepeatMode()
    fun setRepeatMode(mode: Int) = musicController.setRepeatMode(mode)
    fun toggleShuffleMode() = musicController.toggleShuffleMode()
    fun setShuffleMode(enabled: Boolean) = musicController.setShuffleMode(enabled)

    // Repeat modes: 0 = off, 1 = one, 2 = all
    fun cyclePlayMode() {
        // Cycle as (shuffle, repeat): (off, off) or (off, all) goes to (on, all), then (off, one),
        // then (off, all), which leads back to (on, all).
        val r = repeatMode.value
        val s = shuffleModeEnabled.value
        if (!s && (r == 2 || r == 0)) {
            setShuffleMode(true)
            setRepeatMode(2)
        } else if (s) {
            setShuffleMode(false)
            setRepeatMode(1)
        } else {
            setShuffleMode(false)
            setRepeatMode(2)
        }
    }

    fun setSleepTimer(minutes: Int) = musicController.setSleepTimer(minutes)
    fun cancelSleepTimer() = musicController.cancelSleepTimer()

    private fun startProgressUpdate() {
        scope.launch {
            // Starting at 0 makes the first tick eligible to save at once.
            var lastSavedPositionTime = 0L
            while (isActive) {
                try {
                    musicController.updateProgress()
                    val pos = musicController.currentPosition.value
                    val dur = musicController.duration.value
                    _currentPosition.value = pos
                    _duration.value = dur

                    val currentSong = getCurrentSong()
                    // The player's duration is written only for remote songs whose stored duration
                    // is 0, and only once the player reports a positive value; the check runs
                    // again on each tick while getCurrentSong still shows 0.
                    if (currentSong != null && currentSong.isRemote && currentSong.duration == 0L && dur > 0) {
                        repository.updateSongDuration(currentSong.id, dur)
                        onAllSongsUpdate { s -> if (s.id == currentSong.id) s.copy(duration = dur) else s }
                    }

                    val now = System.currentTimeMillis()
                    // Saves at most every 10 s, and only if the position moved over 10 s from the
                    // saved one or the song changed. Saved 30000 and pos 38000 on the same song means
                    // skip, and the timer is not reset.
                    if (now - lastSavedPositionTime > 10000) {
                        val mediaId = musicController.currentMediaId.value
                        // A null or non-numeric media id skips the save and leaves the timer
                        // unchanged, so the next tick tries again.
                        val songId = mediaId?.toLongOrNull()
                        if (songId != null) {
                            if (abs(pos - SettingsManager.lastPosition.value) > 10000 || songId != SettingsManager.lastSongId.value) {
                                SettingsManager.saveLastPlaybackState(songId, pos)
                                lastSavedPositionTime = now
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                delay(500)
            }
        }
    }
}
