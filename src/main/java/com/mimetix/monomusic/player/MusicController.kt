/*
 * Keeps a Media3 MediaController connected to PlaybackService and mirrors the player's state into
 * StateFlows: current id and metadata, position, duration, queue, play flags, repeat, shuffle and
 * the sleep timer. Commands go through useController, which runs at once when connected or waits
 * for the connection. A short lock (lockMediaId with shouldAcceptMediaId) pins the exposed media
 * id to a song just chosen, rejecting transitions to other items until that song arrives or 1200
 * ms pass. Queue edits build MediaItems on Dispatchers.Default, apply them on the main scope and
 * then update _currentPlaylist to match. Repeat and shuffle are persisted through SettingsManager,
 * and audio effects travel as custom session commands.
 */
package com.mimetix.monomusic.player

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.utils.SettingsManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs

/**
 * Hilt singleton: the connection starts in init and ends only through release.
 */
@Singleton
class MusicController @Inject constructor(
    @ApplicationContext context: Context,
    private val visualizerManager: AudioVisualizerManager
) {
    /**
     * Coroutines run on the main thread, and the SupervisorJob keeps one failed launch from
     * cancelling the others. The scope is cancelled only by release.
     */
    private val controllerScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Completes when the session connects. getController and useController check isDone first, so
     * get() is only called on a finished future.
     */
    private var controllerFuture: ListenableFuture<MediaController>
    
    /**
     * Passed through unchanged from AudioVisualizerManager.
     */
    val visualizerFrequences = visualizerManager.frequences

    /**
     * Seeded with the last saved position, so the UI shows it before the controller connects.
     */
    private val _currentPosition = MutableStateFlow(SettingsManager.lastPosition.value)
    val currentPosition = _currentPosition.asStateFlow()

    /**
     * Only player reports and polling use this guard; user actions such as seekTo, next and
     * skipToIndex write _currentPosition directly. For example, with the value at 83000 a report
     * of 0 is dropped, and with the value at 0 it is stored. Negative values are dropped too.
     */
    private fun safeUpdatePosition(newPos: Long) {
        // If we are currently at a real position and the new one is 0, ignore it (it's likely transient)
        if (newPos <= 0L && _currentPosition.value != 0L) return
        _currentPosition.value = newPos
    }

    /**
     * The running volume ramp. A new fade or setPlaylistAndPlay cancels it.
     */
    private var fadeJob: Job? = null
    /**
     * The running sleep countdown, cancelled by cancelSleepTimer.
     */
    private var sleepTimerJob: Job? = null
    // The last queue hand-over: a newer one cancels it, so an older list built later cannot replace it.
    private var queueJob: Job? = null

    /**
     * App-side copy of the queue as Song objects. Queue methods write it after changing the
     * controller, while setPlaylist writes it without touching the controller.
     */
    private val _currentPlaylist = MutableStateFlow<List<Song>>(emptyList())
    val currentPlaylist = _currentPlaylist.asStateFlow()

    /**
     * The id the UI treats as current. It is set to null only when the queue is emptied or
     * cleared, and otherwise only to non-blank ids.
     */
    private val _currentMediaId = MutableStateFlow<String?>(null)
    val currentMediaId = _currentMediaId.asStateFlow()

    private val _mediaItemCount = MutableStateFlow(0)
    val mediaItemCount = _mediaItemCount.asStateFlow()

    /**
     * Becomes true once setupController has copied the connected controller's state, before its
     * listener is registered.
     */
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized = _isInitialized.asStateFlow()

    private val _currentMediaMetadata = MutableStateFlow(MediaMetadata.EMPTY)
    val currentMediaMetadata = _currentMediaMetadata.asStateFlow()

    /**
     * Lock state: while pendingMediaId is set and elapsedRealtime is at or before
     * pendingDeadlineMs, only that id is accepted. pendingJob releases the lock at the deadline.
     */
    private var pendingMediaId: String? = null
    private var pendingDeadlineMs: Long = 0L
    private var pendingJob: Job? = null

    /**
     * Resets all three lock fields together. When it runs inside releaseLockAfterTimeout,
     * cancelling that job does not stop the rest of the function, because no suspension point
     * follows.
     */
    private fun clearPendingLock() {
        pendingMediaId = null
        pendingDeadlineMs = 0L
        pendingJob?.cancel()
        pendingJob = null
    }

    /**
     * Blank ids leave any existing lock in place. For example, a call at elapsedRealtime 5000 sets
     * the deadline to 6200. The previous timeout job is cancelled first, so an older lock cannot
     * clear this one early.
     */
    private fun lockMediaId(targetId: String?, timeoutMs: Long = 1200L) {
        if (targetId.isNullOrBlank()) return
        pendingMediaId = targetId
        pendingDeadlineMs = SystemClock.elapsedRealtime() + timeoutMs
        pendingJob?.cancel()
        pendingJob = controllerScope.launch {
            releaseLockAfterTimeout(timeoutMs, targetId)
        }
    }

    /**
     * Releases the lock once it expires if it still points at the same item, and adopts the item
     * the controller is actually on, since transitions were rejected while the lock held.
     */
    private suspend fun releaseLockAfterTimeout(timeoutMs: Long, targetId: String) {
        delay(timeoutMs)
        // A newer lock for another id makes this check fail, so only the lock that started this
        // delay is released here.
        if (pendingMediaId == targetId) {
            clearPendingLock()
            // Catches up with the item the controller moved to while transitions to it were being
            // rejected.
            val newId = getController()?.currentMediaItem?.mediaId
            if (!newId.isNullOrBlank()) _currentMediaId.value = newId
        }
    }

    /**
     * Blank or null ids are always rejected. Example with a lock on 42 until 6200: at 5500 id 17
     * is rejected, while id 42 is accepted and clears the lock; at 6300 any non-blank id is
     * accepted and clears it. Because acceptance clears the lock, a second call in the same pass
     * accepts any non-blank id.
     */
    private fun shouldAcceptMediaId(candidateId: String?): Boolean {
        if (candidateId.isNullOrBlank()) return false
        val targetId = pendingMediaId ?: return true
        val now = SystemClock.elapsedRealtime()
        if (now <= pendingDeadlineMs) {
            if (candidateId != targetId) return false
            clearPendingLock()
            return true
        }
        clearPendingLock()
        return true
    }

    /**
     * Ignoring blank ids keeps the last id when the player moves to no item.
     */
    private fun setStickyMediaId(mediaId: String?) {
        if (!mediaId.isNullOrBlank()) {
            _currentMediaId.value = mediaId
        }
    }

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying = _isPlaying.asStateFlow()

    /**
     * Follows the controller, but togglePlay also sets it before the controller reports, so the UI
     * and the pause/resume checks react at once.
     */
    private val _playWhenReady = MutableStateFlow(false)
    val playWhenReady = _playWhenReady.asStateFlow()

    // Sincronizar con SettingsManager
    private val _repeatMode = MutableStateFlow(SettingsManager.playbackRepeatMode.value)
    val repeatMode = _repeatMode.asStateFlow()

    /**
     * Seeded from settings, like the repeat mode above, until setupController confirms it.
     */
    private val _shuffleModeEnabled = MutableStateFlow(SettingsManager.playbackShuffleModeEnabled.value)
    val shuffleModeEnabled = _shuffleModeEnabled.asStateFlow()

    /**
     * Clamped to 0 wherever it is written, because the controller reports C.TIME_UNSET, a negative
     * value, while the length is unknown.
     */
    private val _duration = MutableStateFlow(0L)
    val duration = _duration.asStateFlow()

    /**
     * Milliseconds left on the sleep timer; 0 means no timer.
     */
    private val _sleepTimerRemaining = MutableStateFlow(0L)
    val sleepTimerRemaining = _sleepTimerRemaining.asStateFlow()

    /**
     * setupController runs on whichever thread completes the future, or at once if the future is
     * already done (direct executor).
     */
    init {
        val sessionToken = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
        controllerFuture.addListener({ setupController() }, MoreExecutors.directExecutor())
    }

    /**
     * Saved settings take priority over the service: repeat and shuffle are pushed onto the
     * controller before the flows are filled. The listener is added last, so its callbacks start
     * from the synced state.
     */
    private fun setupController() {
        val controller = getController() ?: return
        
        // Sincronización inmediata de modos
        val sRepeat = SettingsManager.playbackRepeatMode.value
        // Written only when different, so an unchanged mode does not trigger a listener callback.
        if (controller.repeatMode != sRepeat) controller.repeatMode = sRepeat
        
        val sShuffle = SettingsManager.playbackShuffleModeEnabled.value
        if (controller.shuffleModeEnabled != sShuffle) controller.shuffleModeEnabled = sShuffle

        _playWhenReady.value = controller.playWhenReady
        _isPlaying.value = controller.isPlaying
        _repeatMode.value = sRepeat
        _shuffleModeEnabled.value = sShuffle
        
        // Sync the current item if the service is already playing;
        // the id is only taken over when it's not blank
        val currentId = controller.currentMediaItem?.mediaId
        // An id chosen before the connection (for example through preSelectMediaId) is not
        // overwritten by a different item that is already loaded.
        if (_currentMediaId.value == null || _currentMediaId.value == currentId) {
            if (shouldAcceptMediaId(currentId)) {
                setStickyMediaId(currentId)
            }
        }
        _mediaItemCount.value = controller.mediaItemCount
        // Runs even when the block above was skipped; if that block accepted the id, the lock is
        // already cleared here.
        if (shouldAcceptMediaId(currentId)) {
            _currentMediaMetadata.value = controller.mediaMetadata
        }
        // With an empty queue the position and duration flows keep their values instead of being
        // reset.
        if (controller.mediaItemCount > 0) {
            safeUpdatePosition(controller.currentPosition)
            _duration.value = controller.duration.coerceAtLeast(0L)
        }

        _isInitialized.value = true

        controller.addListener(object : Player.Listener {
            // The queue count and position are refreshed even when the lock rejects the new id, so
            // only the id and metadata stay pinned.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val newMediaId = mediaItem?.mediaId
                if (shouldAcceptMediaId(newMediaId)) {
                    setStickyMediaId(newMediaId)
                    _currentMediaMetadata.value = mediaItem?.mediaMetadata ?: MediaMetadata.EMPTY
                }
                _mediaItemCount.value = controller.mediaItemCount
                if (controller.mediaItemCount > 0) {
                    safeUpdatePosition(controller.currentPosition)
                    _duration.value = controller.duration.coerceAtLeast(0L)
                }
            }
            
            // A seek to 0 while the flow holds a non-zero position is dropped by
            // safeUpdatePosition.
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                if (controller.mediaItemCount > 0) {
                    safeUpdatePosition(newPosition.positionMs)
                    _duration.value = controller.duration.coerceAtLeast(0L)
                }
            }
            
            // Queue edits from any source arrive here, which keeps mediaItemCount in step.
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                _mediaItemCount.value = controller.mediaItemCount
                if (controller.mediaItemCount > 0) {
                    _duration.value = controller.duration.coerceAtLeast(0L)
                }
                if (shouldAcceptMediaId(controller.currentMediaItem?.mediaId)) {
                    _currentMediaMetadata.value = controller.getMediaMetadata()
                }
            }
            // The duration usually becomes known only once the item is buffering or ready.
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
                    if (controller.mediaItemCount > 0) {
                         _duration.value = controller.duration.coerceAtLeast(0L)
                    }
                }
            }
            // If play is started elsewhere after a fade-out left the volume at 0, this ramps it
            // back up to full.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                _playWhenReady.value = playWhenReady
                if (playWhenReady && controller.volume == 0f) {
                    fadeVolume(1.0f)
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _isPlaying.value = isPlaying
            }
            // Persists changes from any source, such as the notification, not only those made
            // through this class.
            override fun onRepeatModeChanged(repeatMode: Int) {
                _repeatMode.value = repeatMode
                SettingsManager.setPlaybackRepeatMode(repeatMode)
            }
            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                _shuffleModeEnabled.value = shuffleModeEnabled
                SettingsManager.setPlaybackShuffleModeEnabled(shuffleModeEnabled)
            }
            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                if (shouldAcceptMediaId(controller.currentMediaItem?.mediaId)) {
                    _currentMediaMetadata.value = mediaMetadata
                }
            }
        })
    }

    /**
     * Non-blocking: returns null until the session is connected.
     */
    private fun getController(): MediaController? {
        return if (controllerFuture.isDone) controllerFuture.get() else null
    }

    /**
     * Before the connection, the action is stored as a future listener and runs on the thread that
     * completes the connection.
     */
    private fun useController(action: (MediaController) -> Unit) {
        if (controllerFuture.isDone) {
            action(controllerFuture.get())
        } else {
            controllerFuture.addListener({ action(controllerFuture.get()) }, MoreExecutors.directExecutor())
        }
    }

    /**
     * onResult gets null when the command fails or the reply carries no extras. Missing arrays
     * default to empty, and missing flags and presets default to false and -1.
     */
    fun requestEqInfo(onResult: (EqInfo?) -> Unit) {
        useController { controller ->
            val command = SessionCommand(AudioEffectsCommands.COMMAND_EQ_GET_INFO, Bundle.EMPTY)
            // The reply is converted by EqInfoCallback on the thread that completes the future.
            val future = controller.sendCustomCommand(command, Bundle.EMPTY)
            Futures.addCallback(future, EqInfoCallback(onResult), MoreExecutors.directExecutor())
        }
    }

    fun setEqEnabled(enabled: Boolean) {
        val args = Bundle().apply { putBoolean(AudioEffectsCommands.KEY_EQ_ENABLED, enabled) }
        // The value travels in the args bundle while the command's own extras stay empty. The
        // returned future is dropped, so the result is not checked. The effect setters below
        // follow the same pattern.
        useController { it.sendCustomCommand(SessionCommand(AudioEffectsCommands.COMMAND_EQ_ENABLE, Bundle.EMPTY), args) }
    }

    fun setEqPreset(preset: Int) {
        val args = Bundle().apply { putInt(AudioEffectsCommands.KEY_EQ_PRESET, preset) }
        useController { it.sendCustomCommand(SessionCommand(AudioEffectsCommands.COMMAND_EQ_SET_PRESET, Bundle.EMPTY), args) }
    }

    fun setEqBands(levels: IntArray) {
        val args = Bundle().apply { putIntArray(AudioEffectsCommands.KEY_EQ_BAND_LEVELS, levels) }
        useController { it.sendCustomCommand(SessionCommand(AudioEffectsCommands.COMMAND_EQ_SET_BANDS, Bundle.EMPTY), args) }
    }

    fun resetEq() {
        useController { it.sendCustomCommand(SessionCommand(AudioEffectsCommands.COMMAND_EQ_RESET, Bundle.EMPTY), Bundle.EMPTY) }
    }

    fun setBassBoostEnabled(enabled: Boolean) {
        val args = Bundle().apply { putBoolean(AudioEffectsCommands.KEY_BASS_BOOST_ENABLED, enabled) }
        useController { it.sendCustomCommand(SessionCommand(AudioEffectsCommands.COMMAND_BASS_BOOST_ENABLE, Bundle.EMPTY), args) }
    }

    fun setBassBoostStrength(strength: Int) {
        val args = Bundle().apply { putInt(AudioEffectsCommands.KEY_BASS_BOOST_STRENGTH, strength) }
        useController { it.sendCustomCommand(SessionCommand(AudioEffectsCommands.COMMAND_BASS_BOOST_SET_STRENGTH, Bundle.EMPTY), args) }
    }

    fun setVirtualizerEnabled(enabled: Boolean) {
        val args = Bundle().apply { putBoolean(AudioEffectsCommands.KEY_VIRTUALIZER_ENABLED, enabled) }
        useController { it.sendCustomCommand(SessionCommand(AudioEffectsCommands.COMMAND_VIRTUALIZER_ENABLE, Bundle.EMPTY), args) }
    }

    fun setVirtualizerStrength(strength: Int) {
        val args = Bundle().apply { putInt(AudioEffectsCommands.KEY_VIRTUALIZER_STRENGTH, strength) }
        useController { it.sendCustomCommand(SessionCommand(AudioEffectsCommands.COMMAND_VIRTUALIZER_SET_STRENGTH, Bundle.EMPTY), args) }
    }

    fun setPlaybackParameters(speed: Float, pitch: Float) {
        useController { 
            // Applied once the controller is connected; until then nothing changes on the player.
            it.playbackParameters = androidx.media3.common.PlaybackParameters(speed, pitch)
        }
    }

    /**
     * Changes only the app-side list, not the controller's queue. An empty list also clears the
     * current id and any lock.
     */
    fun setPlaylist(songs: List<Song>) {
        _currentPlaylist.value = songs
        if (songs.isEmpty()) {
            _currentMediaId.value = null
            clearPendingLock()
        }
    }

    /**
     * Shows the id at once and holds it for the default 1200 ms against transitions to other
     * items, for example while a new queue is still being built.
     */
    fun preSelectMediaId(mediaId: String) {
        lockMediaId(mediaId)
        _currentMediaId.value = mediaId
    }

    /**
     * Looks the id up in the current queue. Returns null when the song is not there.
     */
    fun resolveBroadcastSong(songId: Long): Song? {
        // Linear scan; if ids repeat, the first match wins.
        return _currentPlaylist.value.firstOrNull { it.id == songId }
    }

    /**
     * After delayMs, seeks back to targetPosition if the player ended up elsewhere (a queue set
     * after the seek starts at 0). With a mediaItemId, nothing happens once another item plays.
     */
    fun ensureProgressCorrect(targetPosition: Long, delayMs: Long, mediaItemId: String? = null) {
        // A target of 0 or below is never corrected.
        if (targetPosition <= 0L) return
        controllerScope.launch {
            delay(delayMs)
            useController { controller ->
                if (mediaItemId != null && controller.currentMediaItem?.mediaId != mediaItemId) return@useController
                // Tolerance is one second. Example with target 90000: a reported 0 triggers a
                // seek, a reported 89500 does not.
                if (abs(controller.currentPosition - targetPosition) > 1000L) {
                    controller.seekTo(targetPosition)
                    // Written directly, so the value also replaces a 0 that safeUpdatePosition
                    // would keep.
                    _currentPosition.value = targetPosition
                }
            }
        }
    }

    /**
     * Replaces the queue and moves to index; with autoPlay false the queue is left paused at 0.
     */
    fun updatePlaylistAndSeek(songs: List<Song>, index: Int, autoPlay: Boolean = true) {
        // With autoPlay true, setPlaylistAndPlay uses its default start position of 0.
        if (autoPlay) setPlaylistAndPlay(songs, index) else preparePlaylistWithoutPlaying(songs, index, 0L)
    }

    /**
     * Suspends until predicate accepts the current media id or timeoutMs passes. Returns false on
     * timeout.
     */
    suspend fun awaitUntil(predicate: (String?) -> Boolean, timeoutMs: Long): Boolean {
        // first checks the StateFlow's current value right away, so this returns true at once if
        // the id already matches.
        return withTimeoutOrNull(timeoutMs) { currentMediaId.first { predicate(it) } } != null
    }

    private fun buildMediaItems(songs: List<Song>): List<MediaItem> {
        // Each mediaId is the song id as a string; the lock, duplicate checks and removals all
        // compare against it.
        return songs.map { song ->
            MediaItem.Builder()
                .setMediaId(song.id.toString())
                .setUri(song.contentUri)
                .setMimeType(getMimeTypeForFormat(song.format))
                .setMediaMetadata(
                    androidx.media3.common.MediaMetadata.Builder()
                        .setTitle(song.title)
                        .setArtist(song.artist)
                        .setAlbumTitle(song.album)
                        .setArtworkUri(song.albumArtUri)
                        .build()
                )
                .build()
        }
    }

    /**
     * Examples: "audio/flac" contains a slash and is returned as is; "FLAC" becomes "audio/flac";
     * an unknown format gives null, which leaves the item's MIME type unset.
     */
    private fun getMimeTypeForFormat(format: String): String? {
        // If it's already a MIME type, return it
        if (format.contains("/")) return format
        
        // Map common short formats to MIME types
        return when (format.lowercase()) {
            "mp3", "mpeg" -> "audio/mpeg"
            "flac" -> "audio/flac"
            "wav" -> "audio/wav"
            "m4a", "aac", "alac", "mp4" -> "audio/mp4"
            "ogg", "opus" -> "audio/ogg"
            "wma" -> "audio/x-ms-wma"
            "dsf", "dsl", "dsd" -> "audio/x-dsf"
            "dff" -> "audio/x-dff"
            "x-alac" -> "audio/mp4"
            else -> null
        }
    }

    fun setPlaylistAndPlay(songs: List<Song>, startIndex: Int, startPosition: Long = 0L): Job {
        // A startIndex of -1 means the first song; any other index out of range gives null, so no
        // lock is set.
        val targetSong = if (startIndex != -1) songs.getOrNull(startIndex) else songs.firstOrNull()
        // The condition is true only when targetSong is non-null, so the !! below holds.
        if (!targetSong?.id?.toString().isNullOrBlank()) {
            val targetId = targetSong!!.id.toString()
            lockMediaId(targetId)
            _currentMediaId.value = targetId
        }
        
        // C.TIME_UNSET is shown as 0, while the controller still receives the raw startPosition.
        _currentPosition.value = if (startPosition == C.TIME_UNSET) 0L else startPosition
        
        // Stops a pending fade-out whose end action would pause the new queue; the volume is reset
        // to full below.
        fadeJob?.cancel()
        fadeJob = null
        
        // Cancelling only stops an older job still building its items; a queue that has already
        // been applied stays.
        queueJob?.cancel()
        return controllerScope.launch {
            val mediaItems = withContext(Dispatchers.Default) {
                buildMediaItems(songs)
            }
            // Waits for the connection, so the Job ends only once the queue is on the controller.
            if (!controllerFuture.isDone) suspendCancellableCoroutine { cont -> controllerFuture.addListener({ cont.resume(Unit) }, MoreExecutors.directExecutor()) }

            // With the wait above, the controller is always connected here, so the action runs
            // inside this coroutine instead of being deferred.
            useController { controller ->
                if (startIndex == -1) {
                    // The true flag resets the position, so startPosition is ignored when
                    // startIndex is -1.
                    controller.setMediaItems(mediaItems, true)
                } else {
                    controller.setMediaItems(mediaItems, startIndex, startPosition)
                }
                
                controller.prepare()
                controller.play()

                controller.volume = 1.0f
                // The list is published only after the controller holds the matching queue.
                _currentPlaylist.value = songs
            }
        }.also { queueJob = it }
    }

    /**
     * Unlike setPlaylistAndPlay, this leaves any fade running and does not wait for the connection
     * inside the job.
     */
    fun preparePlaylistWithoutPlaying(songs: List<Song>, startIndex: Int, startPosition: Long) {
        songs.getOrNull(startIndex)?.id?.toString()?.let { targetId ->
            lockMediaId(targetId)
            _currentMediaId.value = targetId
        }
        _currentPosition.value = startPosition
        
        queueJob?.cancel()
        queueJob = controllerScope.launch {
            val mediaItems = withContext(Dispatchers.Default) {
                buildMediaItems(songs)
            }
            useController { controller ->
                controller.setMediaItems(mediaItems, startIndex, startPosition)
                controller.prepare()
                // prepare still loads the item, but playback stays paused at startPosition.
                controller.playWhenReady = false
                _currentPlaylist.value = songs
            }
        }
    }

    /**
     * Nothing happens when no song is current or the new list lacks it. Example: with current C
     * and songs [A,B,C,D], the index is 2.
     */
    fun updatePlaylistSilent(songs: List<Song>) {
        val currentId = _currentMediaId.value ?: return
        val currentIndex = songs.indexOfFirst { it.id.toString() == currentId }
        if (currentIndex == -1) return

        controllerScope.launch {
            updatePlaylistSilent(songs, currentIndex)
        }
    }

    /**
     * Expects the current song alone at index 0 of the controller's queue. currentIndexInNewList must
     * lie within songs. The rest of the list is inserted around it, so playback is not interrupted.
     */
    private suspend fun updatePlaylistSilent(songs: List<Song>, currentIndexInNewList: Int) {
        // subList views of songs; the current song itself goes into neither part.
        val before = songs.subList(0, currentIndexInNewList)
        val after = songs.subList(currentIndexInNewList + 1, songs.size)

        val beforeItems = withContext(Dispatchers.Default) { buildMediaItems(before) }
        val afterItems = withContext(Dispatchers.Default) { buildMediaItems(after) }

        useController { controller ->
            // Insert BEFORE items (indices 0 to T-1)
            if (beforeItems.isNotEmpty()) {
                // Inserting at 0 pushes the current item to index beforeItems.size.
                controller.addMediaItems(0, beforeItems)
            }
            
            // Insert AFTER items right behind the current item
            if (afterItems.isNotEmpty()) {
                // Example: queue [C], add [A,B] at 0 to get [A,B,C], then add [D] at 3 to get
                // [A,B,C,D].
                controller.addMediaItems(beforeItems.size + 1, afterItems)
            }
            _currentPlaylist.value = songs
        }
    }

    /**
     * Builds the items on the caller's dispatcher, unlike the queue jobs.
     */
    internal suspend fun mediaItemsForPlaylist(songs: List<Song>): List<MediaItem> {
        // The queue jobs above run this on Dispatchers.Default instead.
        return buildMediaItems(songs)
    }

    /**
     * Without a connected controller nothing happens, and onEnd is not called either. With fading
     * on, 20 steps of 120 ms ramp the volume over about 2.4 s, and onEnd runs only if the ramp is
     * not cancelled.
     */
    private fun fadeVolume(targetVolume: Float, onEnd: () -> Unit = {}) {
        val controller = getController() ?: return
        
        // Si no hay fading configurado, ajustamos el volumen directamente
        if (!SettingsManager.fadeEnabled.value) {
            controller.volume = targetVolume
            onEnd()
            return
        }

        fadeJob?.cancel()
        fadeJob = controllerScope.launch {
            val steps = 20
            val stepDelay = 120L
            // Starts from the present volume, so a ramp that replaces a cancelled one continues
            // from where that one stopped.
            val startVolume = controller.volume
            val diff = targetVolume - startVolume
            for (i in 1..steps) {
                // Example from 1.0 to 0: step 10 sets 0.5 and step 20 sets 0.0.
                controller.volume = startVolume + (diff * (i.toFloat() / steps))
                delay(stepDelay)
            }
            // Sets the exact target in case float steps fall short of it.
            controller.volume = targetVolume
            onEnd()
        }
    }

    fun togglePlay() {
        useController { controller ->
            // A fade-out in progress already counts as paused (_playWhenReady is false), so a tap
            // during it plays again instead of starting another fade-out.
            if (controller.playWhenReady && _playWhenReady.value) {
                // Immediately update state for UI
                _playWhenReady.value = false
                // The pause is issued only after the volume reaches 0.
                fadeVolume(0f) {
                    controller.pause()
                }
            } else {
                // Immediately update state for UI
                _playWhenReady.value = true
                // Playback starts muted and ramps up; with fading off, fadeVolume jumps straight
                // to 1.
                controller.volume = 0f
                controller.play()
                fadeVolume(1f)
            }
        }
    }

    /**
     * The lock comes from the app-side list, but the seek is checked against the controller's
     * queue. An index out of range still resets the shown position to 0.
     */
    fun skipToIndex(index: Int) {
        _currentPosition.value = 0L
        _currentPlaylist.value.getOrNull(index)?.id?.toString()?.let { targetId ->
            lockMediaId(targetId)
        }
        useController { controller ->
            if (index >= 0 && index < controller.mediaItemCount) {
                // Seteamos posición inicial a 0 en el seek para saltos inmediatos
                controller.seekTo(index, 0)
                controller.play()
            }
        }
    }

    fun playSongsNext(songs: List<Song>) {
        // An empty list returns before anything is launched.
        if (songs.isEmpty()) return
        controllerScope.launch { playSongsNextJob(songs) }
    }

    /**
     * Moves the songs to just after the current item and removes their earlier copies. Example:
     * queue [A,B,C,D] with B current and songs [D,A]; the target starts at 2, the removed indices
     * are [3,0], and index 0 lies before the target, so the target becomes 1. The result is
     * [B,D,A,C].
     */
    private suspend fun playSongsNextJob(songs: List<Song>) {
        val items = withContext(Dispatchers.Default) { buildMediaItems(songs) }
        val ids = songs.map { it.id.toString() }.toSet()
        useController { ctrl ->
            val currentIndex = ctrl.currentMediaItemIndex
            // Find correct insertion index: right after current item
            var targetIndex = if (currentIndex >= 0) currentIndex + 1 else ctrl.mediaItemCount
            // Collect indices of duplicates to remove
            val count = ctrl.mediaItemCount
            // Removed from highest to lowest index, so each removal leaves the lower indices
            // valid.
            val indicesToRemove = (0 until count)
                .filter { ctrl.getMediaItemAt(it).mediaId in ids }
                .sortedDescending()
            // Adjust insertion index for removals before target
            for (idx in indicesToRemove) {
                if (idx < targetIndex) targetIndex--
            }
            for (i in indicesToRemove) ctrl.removeMediaItem(i)
            // The clamp keeps the index within the shrunken queue.
            ctrl.addMediaItems(targetIndex.coerceIn(0, ctrl.mediaItemCount), items)
            // Keep _currentPlaylist in sync
            val updated = _currentPlaylist.value.toMutableList()
            val songIds = songs.map { it.id }.toSet()
            // Adjust insert position for _currentPlaylist
            var playlistInsertIndex = if (currentIndex >= 0) currentIndex + 1 else updated.size
            val removeIndices = updated.withIndex().filter { it.value.id in songIds }.map { it.index }.sortedDescending()
            for (idx in removeIndices) { if (idx < playlistInsertIndex) playlistInsertIndex-- }
            updated.removeAll { it.id in songIds }
            updated.addAll(playlistInsertIndex.coerceIn(0, updated.size), songs)
            _currentPlaylist.value = updated
        }
    }

    fun playSongNext(song: Song) {
        playSongsNext(listOf(song))
    }

    fun addSongsToQueue(songs: List<Song>) {
        if (songs.isEmpty()) return
        controllerScope.launch { addSongsToQueueJob(songs) }
    }

    /**
     * Duplicates are moved to the end. Example: [A,B,C] plus [A] gives [B,C,A], in both the
     * controller queue and the list.
     */
    private suspend fun addSongsToQueueJob(songs: List<Song>) {
        val items = withContext(Dispatchers.Default) { buildMediaItems(songs) }
        val ids = songs.map { it.id.toString() }.toSet()
        useController { ctrl ->
            // Collect indices of duplicates to remove, from highest to lowest
            val count = ctrl.mediaItemCount
            val indicesToRemove = (0 until count).filter { ctrl.getMediaItemAt(it).mediaId in ids }.sortedDescending()
            for (i in indicesToRemove) ctrl.removeMediaItem(i)
            ctrl.addMediaItems(items)
            // Keep _currentPlaylist in sync: remove duplicates then append
            val updated = _currentPlaylist.value.toMutableList()
            val songIds = songs.map { it.id }.toSet()
            updated.removeAll { it.id in songIds }
            updated.addAll(songs)
            _currentPlaylist.value = updated
        }
    }

    fun addToQueue(song: Song) {
        addSongsToQueue(listOf(song))
    }

    fun moveSongToQueueTop(songId: Long) {
        val songIdStr = songId.toString()
        useController { controller ->
            val currentIndex = (0 until controller.mediaItemCount).firstOrNull { 
                controller.getMediaItemAt(it).mediaId == songIdStr 
            } ?: -1
            
            // Index 0 (already on top) and -1 (not found) both leave the queue unchanged.
            if (currentIndex > 0) {
                controller.moveMediaItem(currentIndex, 0)
                
                val list = _currentPlaylist.value.toMutableList()
                val songIndex = list.indexOfFirst { it.id == songId }
                // The list is reordered only if the song is also found there past index 0.
                if (songIndex > 0) {
                    val movedSong = list.removeAt(songIndex)
                    list.add(0, movedSong)
                    _currentPlaylist.value = list
                }
            }
        }
    }

    /**
     * An empty queue is left as it is.
     */
    fun clearQueueKeepCurrent() {
        useController { controller ->
            if (controller.mediaItemCount == 0) return@useController
            
            val currentItem = controller.currentMediaItem
            if (currentItem == null) {
                controller.clearMediaItems()
                _currentPlaylist.value = emptyList()
                _currentMediaId.value = null
                return@useController
            }
            
            val currentId = currentItem.mediaId
            val currentPos = controller.currentPosition
            val wasPlaying = controller.isPlaying
            
            // Replaces the queue with the current item alone, at the same position; prepare and
            // the play or pause call restore the previous playing state.
            controller.setMediaItem(currentItem, currentPos)
            controller.prepare()
            if (wasPlaying) controller.play() else controller.pause()
            
            _currentMediaId.value = currentId
            val currentSong = _currentPlaylist.value.firstOrNull { it.id.toString() == currentId }
            // The list is emptied if the current song is not in it.
            _currentPlaylist.value = if (currentSong != null) listOf(currentSong) else emptyList()
        }
    }

    fun toggleRepeatMode() {
        useController {
            // Cycles the Player repeat modes OFF (0), ONE (1) and ALL (2) back to OFF.
            val nextMode = (it.repeatMode + 1) % 3
            SettingsManager.setPlaybackRepeatMode(nextMode)
            it.repeatMode = nextMode
        }
    }

    fun setRepeatMode(mode: Int) {
        // Saved before the connection too, so setupController applies it once the controller is
        // connected.
        SettingsManager.setPlaybackRepeatMode(mode)
        useController { it.repeatMode = mode }
    }

    fun toggleShuffleMode() {
        useController {
            val nextState = !it.shuffleModeEnabled
            SettingsManager.setPlaybackShuffleModeEnabled(nextState)
            it.shuffleModeEnabled = nextState
        }
    }

    fun setShuffleMode(enabled: Boolean) {
        SettingsManager.setPlaybackShuffleModeEnabled(enabled)
        useController { it.shuffleModeEnabled = enabled }
    }

    fun seekTo(position: Long) {
        useController { 
            it.seekTo(position)
            // Written directly, so a seek to 0 is shown even when the previous position was not 0.
            _currentPosition.value = position
        }
    }

    fun removeMediaItemsByIds(ids: List<String>) {
        if (ids.isEmpty()) return
        val idSet = ids.toSet()
        
        controllerScope.launch {
            // Taken before switching to Dispatchers.Default; edits made meanwhile are overwritten
            // by the filtered copy.
            val playlistSnapshot = _currentPlaylist.value
            val newPlaylist = withContext(Dispatchers.Default) {
                filterOutRemovedSongs(playlistSnapshot, idSet)
            }

            useController { controller ->
                val currentCount = controller.mediaItemCount
                val indicesToRemove = mutableListOf<Int>()
                val keptItems = mutableListOf<MediaItem>()

                for (i in 0 until currentCount) {
                    val item = controller.getMediaItemAt(i)
                    if (item.mediaId in idSet) {
                        indicesToRemove.add(i)
                    } else {
                        keptItems.add(item)
                    }
                }
                
                // If none of the ids are in the controller's queue, the list flow is left alone as
                // well.
                if (indicesToRemove.isEmpty()) return@useController
                
                // Update playlist flow BEFORE native operations to ensure UI reacts
                _currentPlaylist.value = newPlaylist

                // Few removals with items left: remove them one by one, highest index first
                if (indicesToRemove.size <= 20 && keptItems.isNotEmpty()) {
                    indicesToRemove.sortedDescending().forEach { controller.removeMediaItem(it) }
                } else {
                    // Otherwise rebuild the queue from the kept items, keeping the current item's position
                    val currentId = controller.currentMediaItem?.mediaId
                    val currentPos = controller.currentPosition
                    val wasPlaying = controller.isPlaying
                    
                    // A kept current item keeps its index among the kept items and its position;
                    // if the current item was removed, playback starts at index 0, position 0.
                    val startIndex = if (currentId != null && !idSet.contains(currentId)) {
                        keptItems.indexOfFirst { it.mediaId == currentId }.coerceAtLeast(0)
                    } else 0
                    
                    val startPos = if (currentId != null && !idSet.contains(currentId)) currentPos else 0L

                    if (keptItems.isEmpty()) {
                        controller.clearMediaItems()
                        _currentMediaId.value = null
                    } else {
                        controller.setMediaItems(keptItems, startIndex, startPos)
                        // When the current item was removed neither branch runs, so the player's
                        // existing playWhenReady stays as it was.
                        if (wasPlaying && !idSet.contains(currentId)) {
                            controller.play()
                        } else if (!idSet.contains(currentId)) {
                            controller.pause()
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the order of the remaining songs, comparing ids as strings.
     */
    private fun filterOutRemovedSongs(
        currentList: List<Song>,
        idsToRemove: Set<String>
    ): List<Song> {
        val newList = ArrayList<Song>()
        for (s in currentList) {
            if (!idsToRemove.contains(s.id.toString())) {
                newList.add(s)
            }
        }
        return newList
    }

    /**
     * Example: 30 minutes gives 1,800,000 ms, reduced by 1000 ms after each one-second delay. A
     * value of 0 or below only cancels the running timer.
     */
    fun setSleepTimer(minutes: Int) {
        cancelSleepTimer()
        if (minutes <= 0) return
        
        _sleepTimerRemaining.value = minutes * 60 * 1000L
        sleepTimerJob = controllerScope.launch {
            while (_sleepTimerRemaining.value > 0) {
                delay(1000)
                _sleepTimerRemaining.value -= 1000
            }
            // Al terminar el timer, usamos el fade para apagar suavemente
            fadeVolume(0f) {
                useController { it.pause() }
                _sleepTimerRemaining.value = 0
            }
        }
    }

    /**
     * The final fade runs in its own job, so cancelling after it has started does not stop the
     * fade or its pause.
     */
    fun cancelSleepTimer() {
        sleepTimerJob?.cancel()
        sleepTimerJob = null
        _sleepTimerRemaining.value = 0
    }

    /**
     * Does nothing until connected or while the queue is empty; the duration is written only when
     * it changes.
     */
    fun updateProgress() {
        getController()?.let { controller ->
            if (controller.mediaItemCount > 0) {
                safeUpdatePosition(controller.currentPosition)
                val dur = controller.duration.coerceAtLeast(0L)
                if (_duration.value != dur) _duration.value = dur
            }
        }
    }

    fun pause() {
        // 'togglePlay' maneja el fading y los estados de manera centralizada
        useController { if (it.playWhenReady && _playWhenReady.value) togglePlay() }
    }

    fun resume() {
        // Goes through togglePlay, so resuming also fades in, including after a fade-out that is
        // still running.
        useController { if (!(it.playWhenReady && _playWhenReady.value)) togglePlay() }
    }

    fun next() {
        // No lock is set here, so the transition is accepted when it arrives unless an earlier
        // lock is still active.
        _currentPosition.value = 0L
        useController {it.seekToNext()}
    }

    fun previous() {
        _currentPosition.value = 0L
        useController { it.seekToPrevious() }
    }

    /**
     * After this the scope is cancelled, so later launches do nothing.
     */
    fun release() {
        controllerScope.cancel()
        MediaController.releaseFuture(controllerFuture)
    }

    /**
     * Converts the reply extras of the equalizer info command into EqInfo.
     */
    private class EqInfoCallback(
        private val onResult: (EqInfo?) -> Unit
    ) : FutureCallback<SessionResult> {
        override fun onSuccess(result: SessionResult) {
            val bundle: Bundle? = result.extras
            if (bundle == null) {
                onResult(null)
                return
            }
            // When the equalizer is missing, only the preset and enabled flag are read; everything
            // else stays at its default.
            val available = bundle.getBoolean(AudioEffectsCommands.KEY_EQ_AVAILABLE, false)
            if (!available) {
                // Bass boost and virtualizer fields keep their defaults
                onResult(
                    EqInfo(
                        available = false,
                        minLevel = 0,
                        maxLevel = 0,
                        bandFreqs = emptyList(),
                        bandLevels = emptyList(),
                        presets = emptyList(),
                        currentPreset = bundle.getInt(AudioEffectsCommands.KEY_EQ_PRESET, -1),
                        enabled = bundle.getBoolean(AudioEffectsCommands.KEY_EQ_ENABLED, false)
                    )
                )
                return
            }
            onResult(
                EqInfo(
                    available = true,
                    minLevel = bundle.getInt(AudioEffectsCommands.KEY_EQ_MIN_LEVEL, 0),
                    maxLevel = bundle.getInt(AudioEffectsCommands.KEY_EQ_MAX_LEVEL, 0),
                    bandFreqs = bundle.getIntArray(AudioEffectsCommands.KEY_EQ_BAND_FREQS)?.toList() ?: emptyList(),
                    bandLevels = bundle.getIntArray(AudioEffectsCommands.KEY_EQ_BAND_LEVELS)?.toList() ?: emptyList(),
                    presets = bundle.getStringArray(AudioEffectsCommands.KEY_EQ_PRESETS)?.toList() ?: emptyList(),
                    currentPreset = bundle.getInt(AudioEffectsCommands.KEY_EQ_PRESET, -1),
                    enabled = bundle.getBoolean(AudioEffectsCommands.KEY_EQ_ENABLED, false),
                    bassBoostAvailable = bundle.getBoolean(AudioEffectsCommands.KEY_BASS_BOOST_AVAILABLE, false),
                    bassBoostEnabled = bundle.getBoolean(AudioEffectsCommands.KEY_BASS_BOOST_ENABLED, false),
                    bassBoostStrength = bundle.getInt(AudioEffectsCommands.KEY_BASS_BOOST_STRENGTH, 0),
                    virtualizerAvailable = bundle.getBoolean(AudioEffectsCommands.KEY_VIRTUALIZER_AVAILABLE, false),
                    virtualizerEnabled = bundle.getBoolean(AudioEffectsCommands.KEY_VIRTUALIZER_ENABLED, false),
                    virtualizerStrength = bundle.getInt(AudioEffectsCommands.KEY_VIRTUALIZER_STRENGTH, 0)
                )
            )
        }

        /**
         * A failed command is reported the same way as a reply without extras.
         */
        override fun onFailure(t: Throwable) {
            onResult(null)
        }
    }
}
