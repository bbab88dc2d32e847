/*
 * Runs the app's media playback as a Media3 session service. onCreate builds an ExoPlayer with
 * custom media source, renderer, audio sink and buffering settings, seeds it from SettingsManager,
 * wraps it in a ForwardingPlayer and publishes it through a MediaSession with a custom
 * notification provider. A player listener ties playback events to the rest of the class. Item
 * changes refresh the home-screen widget, rebuild the favorite button and start background parsing
 * and caching of the next songs. Track changes start metadata extraction that writes titles,
 * format info and cover art through SongDao, then patches the playing item's session metadata. All
 * background work runs in serviceScope, which onDestroy cancels before it releases the effects,
 * visualizer, player and session.
 */
package com.mimetix.monomusic.player

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.metadata.flac.PictureFrame
import androidx.media3.extractor.metadata.id3.ApicFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.extractor.metadata.vorbis.VorbisComment
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import com.mimetix.monomusic.data.MusicRepository
import com.mimetix.monomusic.data.db.SongDao
import com.mimetix.monomusic.utils.MusicDownloadManager
import com.mimetix.monomusic.utils.MusicWidgetProvider
import com.mimetix.monomusic.utils.SettingsManager
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Playback service backed by a Media3 session.
 */
@AndroidEntryPoint(MediaSessionService::class)
class PlaybackService : Hilt_PlaybackService() {

    /**
     * Null until onCreate builds it and again after onDestroy. Every reader goes through ?. or an
     * early return, so calls that arrive outside that window do nothing.
     */
    private var mediaSession: MediaSession? = null

    /**
     * Used by the next-song prefetch to look songs up, and by metadata extraction to announce a
     * parsed song.
     */
    @Inject
    lateinit var repository: MusicRepository
    
    /**
     * Source and sink of song rows: metadata, format info, cover paths, durations and favorite
     * flags are read and written through it.
     */
    @Inject
    lateinit var songDao: SongDao

    /**
     * Shared with the VisualizerAudioProcessor placed in the audio sink, so it receives the
     * decoded audio. It is released in onDestroy.
     */
    @Inject
    lateinit var visualizerManager: AudioVisualizerManager

    /** Audio effects manager (EQ, Loudness Enhancer) */
    private val audioEffectsManager = AudioEffectsManager()
    
    // Supervisor scope for coroutines that live as long as the service
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Widget buttons start the service with one of three actions, each acting on the session's
     * player. With no session yet, or with any other action, nothing happens here. The call to
     * super still runs with every intent.
     */
    override fun onStartCommand(intent: android.content.Intent?, flags: Int, startId: Int): Int {
        // Handle explicit widget actions
        val action = intent?.action
        action?.let {
            when (it) {
                MusicWidgetProvider.ACTION_PLAY_PAUSE -> {
                    mediaSession?.player?.let { player ->
                        if (player.isPlaying) player.pause() else player.play()
                    }
                }
                MusicWidgetProvider.ACTION_NEXT -> {
                    mediaSession?.player?.seekToNext()
                }
                // seekToPrevious may restart the current item instead of moving back, depending on
                // the playback position.
                MusicWidgetProvider.ACTION_PREV -> {
                    mediaSession?.player?.seekToPrevious()
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Builds the playback stack once per service instance. mediaSession must be set before the
     * listener callbacks, the widget helper or the notification helper can do anything, since they
     * all read it.
     */
    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        // Streams and files are opened and parsed through factories from MediaSourceHelper. They
        // are combined here so that media items given to the player go through them.
        val dataSourceFactory = MediaSourceHelper.createDataSourceFactory(this)
        val extractorsFactory = MediaSourceHelper.createExtractorsFactory(this)
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
        
        // PREFER tries extension renderers, such as FFmpeg, before the platform decoders.
        // The audio sink passes the PCM through the visualizer's FFT processor.
        val renderersFactory = object : DefaultRenderersFactory(this) {
            // Replaces the sink's processor chain with a single VisualizerAudioProcessor and keeps
            // the float-output and playback-params flags that the factory passes in.
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean
            ): AudioSink = DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setAudioProcessors(arrayOf(VisualizerAudioProcessor(visualizerManager)))
                .build()
        }
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        
        // Diagnostic: Check if FFmpeg extension is loaded
        try {
            // Only logs the result. The renderer mode above is set either way, and an Exception
            // from the check is logged rather than stopping onCreate.
            val isFfmpegAvailable = androidx.media3.decoder.ffmpeg.FfmpegLibrary.isAvailable()
            Log.i("PlaybackService", "FFmpeg Library available: $isFfmpegAvailable")
        } catch (e: Exception) {
            Log.e("PlaybackService", "FFmpeg Library check failed", e)
        }
            
        // Large buffers, prioritizing time over size thresholds
        val loadControl = androidx.media3.exoplayer.DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                60000, // minBufferMs
                300000, // maxBufferMs
                2500,   // bufferForPlaybackMs
                5000    // bufferForPlaybackAfterRebufferMs
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // The true flag on the audio attributes lets the player handle audio focus. Noisy handling
        // pauses playback when output becomes noisy, such as when headphones are unplugged.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build()

        // Initialize playback parameters from settings
        val initialSpeed = SettingsManager.playbackSpeed.value
        // A locked pitch forces 1.0 whatever the saved pitch is. Speed 1.5 with a saved pitch of
        // 1.2 therefore starts at speed 1.5 and pitch 1.0.
        val initialPitch = if (SettingsManager.pitchLocked.value) 1.0f else SettingsManager.playbackPitch.value
        player.playbackParameters = androidx.media3.common.PlaybackParameters(initialSpeed, initialPitch)
        // Repeat and shuffle are restored before the session exists, so controllers see them from
        // the start.
        player.repeatMode = SettingsManager.playbackRepeatMode.value
        player.shuffleModeEnabled = SettingsManager.playbackShuffleModeEnabled.value

        // Initialize Equalizer Manager
        audioEffectsManager.onAudioSessionIdChanged(player.audioSessionId)

        // Wrap in a forwarding player that makes "next" always enabled
        val forwardingPlayer = createForwardingPlayer(player)

        // Create the session activity intent
        val sessionActivityPendingIntent = android.app.PendingIntent.getActivity(
            this,
            0,
            android.content.Intent(this, com.mimetix.monomusic.MainActivity::class.java),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        // Session callback; the favorite command toggles the song's favorite state
        val callback = MediaSessionCallback(player, audioEffectsManager) { trackId ->
            toggleFavorite(trackId)
        }

        // Initialize Media Session with forwarding player
        mediaSession = MediaSession.Builder(this, forwardingPlayer)
            .setSessionActivity(sessionActivityPendingIntent)
            .setCallback(callback)
            .build()
        
        // Media3 notification provider with the app's small icon
        val notificationProvider = androidx.media3.session.DefaultMediaNotificationProvider.Builder(this).build()
        // The icon is set on the provider before the provider is registered with the service on
        // the next line.
        notificationProvider.setSmallIcon(com.mimetix.monomusic.R.drawable.media3_notification_small_icon)
        setMediaNotificationProvider(notificationProvider)
        
        // Add player listener
        player.addListener(createPlayerListener(player))
    }

    /**
     * Controllers query commands through this wrapper, so the next buttons stay enabled even when
     * the wrapped player reports no next item, for example on the last item with repeat off. Every
     * other call goes straight to the ExoPlayer.
     */
    @OptIn(UnstableApi::class)
    private fun createForwardingPlayer(player: Player): ForwardingPlayer =
        object : ForwardingPlayer(player) {
            // Both the command set and the single-command check are overridden, because a
            // controller may ask through either one.
            override fun getAvailableCommands(): Player.Commands =
                super.getAvailableCommands().buildUpon()
                    .add(Player.COMMAND_SEEK_TO_NEXT)
                    .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .build()

            override fun isCommandAvailable(command: Int): Boolean =
                command == Player.COMMAND_SEEK_TO_NEXT ||
                    command == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM ||
                    super.isCommandAvailable(command)
        }

    /**
     * The listener holds the ExoPlayer itself, not the forwarding wrapper, so its reads of index,
     * timeline and tracks see the real player state.
     */
    @OptIn(UnstableApi::class)
    private fun createPlayerListener(player: Player): Player.Listener =
        object : Player.Listener {
            // On each item change the widget and the favorite button follow the new item. Then up
            // to three following items are queued for parsing and caching.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                refreshWidget()
                updateNotificationLayout(mediaItem?.mediaId)
                preCacheNextSongs(player)
            }

            // isPlaying also turns false while buffering or after focus loss, so the widget's play
            // state is redrawn in those cases too.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                refreshWidget()
            }

            // Effects are bound to the audio session, so a new session gets them rebuilt with
            // the saved settings.
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                audioEffectsManager.onAudioSessionIdChanged(audioSessionId)
            }

            // A mediaId that is not a number returns here, so such items are never parsed.
            // serviceScope runs on the main dispatcher, which keeps the later player calls on the
            // thread the player was built on.
            override fun onTracksChanged(tracks: Tracks) {
                val songId = player.currentMediaItem?.mediaId?.toLongOrNull() ?: return
                serviceScope.launch {
                    extractMetadataFromTracks(songId, tracks, player)
                }
            }
        }

    /**
     * Fills in missing metadata from the tracks the player has already parsed and persists it. If
     * the song is still current, it then rewrites the item's session metadata. It runs on every
     * tracks change, so the guard below has to skip songs that are already complete.
     */
    @OptIn(UnstableApi::class)
    private suspend fun extractMetadataFromTracks(songId: Long, tracks: Tracks, player: Player) {
        // Skip songs that already have both basic info and format info
        val existing = songDao.getSongById(songId) ?: return
        
        // A duration of 0, or either placeholder artist string, counts as missing basic info.
        val isMissingBasic = existing.duration == 0L || 
                            existing.artist == "未知艺术家" || 
                            existing.artist == "Unknown Artist"
        
        // A sample rate, bitrate or bit depth at 0 or below counts as missing format info.
        val isMissingFormat = existing.sampleRate <= 0 || existing.bitrate <= 0 || existing.bitDepth <= 0
        
        // Only a song complete on both counts is skipped. A song whose bit depth cannot be found
        // stays incomplete and comes through this method again on later tracks changes.
        if (!isMissingBasic && !isMissingFormat) return

        // Tag values start as null so that the first value found wins across all frames and
        // tracks.
        var title: String? = null
        var artist: String? = null
        var album: String? = null
        var coverBytes: ByteArray? = null
        
        // Zero means not found; the fallbacks further down replace a zero with the stored value.
        var extractedSampleRate = 0
        var extractedBitrate = 0
        var extractedBitDepth = 0

        // Extract Metadata
        for (group in tracks.groups) {
            // Only audio track groups are read; other track types are skipped.
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    
                    // 1. Get Sample Rate
                    if (format.sampleRate > 0) {
                        // Each audio track with a positive value overwrites the previous one, so
                        // the last such track decides.
                        extractedSampleRate = format.sampleRate
                    }

                    // 2. Get Bitrate
                    if (format.bitrate > 0) {
                        // The player's bitrate is passed to FormatUtils together with the stored
                        // format name to get the kbps figure that is stored.
                        extractedBitrate = com.mimetix.monomusic.utils.FormatUtils.normalizeBitrateKbps(existing.format, format.bitrate)
                    }

                    // 3. Get Bit Depth from PCM Encoding
                    extractedBitDepth = when (format.pcmEncoding) {
                        // Only PCM encodings map to a depth, with float counted as 32. Any other
                        // encoding gives 0, and each track resets the value, so the last audio
                        // track decides.
                        C.ENCODING_PCM_16BIT -> 16
                        C.ENCODING_PCM_32BIT -> 32
                        C.ENCODING_PCM_24BIT -> 24
                        C.ENCODING_PCM_FLOAT -> 32
                        else -> 0
                    }
                    
                    // 4. Get Metadata Entries
                    format.metadata?.let { metadata ->
                        for (j in 0 until metadata.length()) {
                            val entry = metadata[j]
                            when (entry) {
                                is TextInformationFrame -> {
                                    // Frame ids are compared in upper case and match both the
                                    // four-letter ID3v2.3/2.4 ids and the three-letter ID3v2.2 ids
                                    // for title, artist and album.
                                    when (entry.id.uppercase()) {
                                        "TIT2", "TT2" -> if (title == null) title = entry.values.firstOrNull()
                                        "TPE1", "TP1" -> if (artist == null) artist = entry.values.firstOrNull()
                                        "TALB", "TAL" -> if (album == null) album = entry.values.firstOrNull()
                                    }
                                }
                                is VorbisComment -> {
                                    // Vorbis comment keys are matched in upper case, so title and
                                    // TITLE both count.
                                    when (entry.key.uppercase()) {
                                        "TITLE" -> if (title == null) title = entry.value
                                        "ARTIST" -> if (artist == null) artist = entry.value
                                        "ALBUM" -> if (album == null) album = entry.value
                                    }
                                }
                                is ApicFrame -> {
                                    // Pictures of 5 MiB (5,242,880 bytes) or more are ignored. The
                                    // first accepted picture is kept, whether it comes from an ID3
                                    // or a FLAC picture frame.
                                    if (coverBytes == null && entry.pictureData.size < 5 * 1024 * 1024) {
                                        coverBytes = entry.pictureData
                                    }
                                }
                                is PictureFrame -> {
                                    if (coverBytes == null && entry.pictureData.size < 5 * 1024 * 1024) {
                                        coverBytes = entry.pictureData
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The player's duration is negative while unknown, so any value not above 0 is treated as
        // 0.
        val totalDurationMs = if (player.duration > 0) player.duration else 0L
        
        // Final resolution: Use local extraction first, then fall back to the stored values
        val finalSampleRate = if (extractedSampleRate > 0) extractedSampleRate else existing.sampleRate
        // Extracted values win when positive; otherwise the stored values stay, and those may also
        // be 0.
        val finalBitDepth = if (extractedBitDepth > 0) extractedBitDepth else existing.bitDepth
        // Without an extracted bitrate, FormatUtils derives one from the stored format, bitrate
        // and file size. It uses the player's duration when known and the stored duration
        // otherwise.
        val finalBitrate = if (extractedBitrate > 0) {
            extractedBitrate
        } else {
            com.mimetix.monomusic.utils.FormatUtils.resolveBitrateKbps(
                existing.format,
                existing.bitrate,
                existing.size,
                if (totalDurationMs > 0) totalDurationMs else existing.duration
            )
        }

        // Stops without writing when no title, artist, duration or positive format value was
        // found, so the metadata version is not set for such a song.
        if (title == null && artist == null && totalDurationMs <= 0 && finalSampleRate <= 0 && finalBitrate <= 0 && finalBitDepth <= 0) {
            return
        }

        // A tag found in the tracks replaces the stored value; a missing one keeps the stored
        // value.
        val finalArtist = artist ?: existing.artist
        val finalTitle = title ?: existing.title
        // A non-null extracted album wins, otherwise the stored one is used. When both are blank
        // or missing, the result is an empty string.
        val finalAlbum = if (!album.isNullOrBlank() || existing.album.isNotBlank()) album ?: existing.album else ""

        // Generate quality level based on audio specs
        val formatName = existing.format
        // Lossless formats split on sample rate and bit depth, the others on bitrate. FLAC at
        // 44100 Hz and 16 bits gives LOSSLESS and FLAC at 96000 Hz gives HI_RES. A lossy format at
        // 320 kbps gives HIGH, and at 256 kbps gives STANDARD.
        val qualityLevel = when {
            // Lossless formats
            formatName in listOf("FLAC", "WAV", "APE", "DSD", "DSF", "DFF", "ALAC", "DSL") -> {
                if (finalSampleRate > 48000 || finalBitDepth > 16) {
                    com.mimetix.monomusic.data.AudioQuality.HI_RES
                } else {
                    com.mimetix.monomusic.data.AudioQuality.LOSSLESS
                }
            }
            // Lossy
            finalBitrate >= 320 -> com.mimetix.monomusic.data.AudioQuality.HIGH
            else -> com.mimetix.monomusic.data.AudioQuality.STANDARD
        }
        
        // The tag and detail strings are built from the same resolved values that are written
        // below, so the stored text matches the stored numbers.
        val formatTag = com.mimetix.monomusic.utils.FormatUtils.generateQualityTag(qualityLevel)
        val qualityDetail = com.mimetix.monomusic.utils.FormatUtils.generateQualityDetail(
            existing.format,
            qualityLevel,
            finalBitDepth,
            finalSampleRate,
            finalBitrate
        )

        // Persist metadata to database
        songDao.updateSongMetadata(songId, finalTitle, finalArtist, finalAlbum)
        // Duration is written only when the player knows it, so a stored duration is not replaced
        // with 0 here.
        if (totalDurationMs > 0) {
            songDao.updateSongDuration(songId, totalDurationMs)
        }
        // Format info is written when at least one value is positive, together with the quality
        // name, tag and detail.
        if (finalSampleRate > 0 || finalBitrate > 0 || finalBitDepth > 0) {
            songDao.updateTrackFormatInfo(
                songId,
                finalSampleRate,
                finalBitrate,
                finalBitDepth,
                qualityLevel.name,
                formatTag,
                qualityDetail
            )
        }
        
        // Save cover art to cache and update DB
        val coverPath = saveCoverToCache(coverBytes, songId)
        // The cover path is written only when the bytes were saved, or when an earlier file for
        // this song already existed.
        if (coverPath != null) {
            songDao.updateCustomCover(songId, coverPath)
        }
        // Mark metadata as successfully parsed
        songDao.updateMetadataVersion(songId, 1)

        // Notify repository that a song has been successfully parsed
        repository.notifySongParsed(songId)

        // Update the session metadata of the current item right away
        player.currentMediaItem?.takeIf { it.mediaId == songId.toString() }?.let { currentItem ->
            val updatedMetadata = currentItem.mediaMetadata.buildUpon()
                .setTitle(title ?: currentItem.mediaMetadata.title)
                .setArtist(artist ?: currentItem.mediaMetadata.artist)
                .setAlbumTitle(album ?: currentItem.mediaMetadata.albumTitle)
                .apply {
                    // The artwork URI changes only when there is a cover path; otherwise the item
                    // keeps its old artwork.
                    if (coverPath != null) {
                        setArtworkUri(android.net.Uri.fromFile(File(coverPath)))
                    }
                }
                .build()
            
            // The position is saved before the replace, since replacing the current item may move
            // playback back.
            val oldPos = player.currentPosition
            val updatedItem = currentItem.buildUpon().setMediaMetadata(updatedMetadata).build()
            
            // Replacing at the current index swaps the metadata that controllers, the notification
            // and the widget read.
            player.replaceMediaItem(player.currentMediaItemIndex, updatedItem)
            
            // Restore the position if replacing the item moved it back
            if (player.currentPosition < oldPos && player.playbackState != Player.STATE_IDLE) {
                // Seeks back only when the position went backwards and the player is not idle.
                player.seekTo(oldPos)
            }
            
            // The widget reads title, artist and artwork from the item just replaced.
            refreshWidget()
            // Refresh the favorite button for this song
            updateNotificationLayout(songId.toString())
        }
    }
    
    /**
     * Writes cover bytes to a file named after the song id under the cache directory and returns
     * its absolute path. Null or empty input, or an exception while writing, returns null.
     */
    private fun saveCoverToCache(data: ByteArray?, songId: Long): String? {
        if (data == null || data.isEmpty()) return null

        return try {
            // Use a subfolder for clarity and easier management
            val coverDir = File(cacheDir, "covers_v2")
            // The mkdirs result is not checked. If the folder cannot be made, the write below
            // throws and the catch returns null.
            if (!coverDir.exists()) coverDir.mkdirs()
            
            // Determine extension based on data header (simple check)
            val isPng = data.size > 3 && data[0] == 0x89.toByte() && data[1] == 0x50.toByte()
            // Data starting with the first two bytes of the PNG signature is stored as png;
            // everything else is stored as jpg.
            val ext = if (isPng) "png" else "jpg"
            
            // Example: song 42 with JPEG bytes becomes covers_v2/42.jpg in the cache directory.
            val coverFile = File(coverDir, "$songId.$ext")
            
            // An existing non-empty file for this id and extension is reused and not overwritten,
            // so the first saved cover stays.
            if (coverFile.exists() && coverFile.length() > 0) {
                return coverFile.absolutePath
            }
            
            coverFile.outputStream().use { it.write(data) }
            coverFile.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reads a song's metadata from its stored path through Media3MetadataProvider and writes
     * title, artist, album, cover path, duration and format info through SongDao. A missing row or
     * a null result returns without writing. Unlike the track-based path, it sets no metadata
     * version, sends no repository notice and does not touch the player.
     */
    @OptIn(UnstableApi::class)
    private suspend fun parseMetadataViaNetwork(songId: Long) {
        val song = songDao.getSongById(songId) ?: return
        
        // Parse the song file's metadata
        val metadata = com.mimetix.monomusic.utils.Media3MetadataProvider.fetchMetadata(this, song.path) ?: return
        
        // Resolve the bitrate in kbps
        val finalBitrate = com.mimetix.monomusic.utils.FormatUtils.resolveBitrateKbps(
            song.format,
            metadata.bitrate,
            song.size,
            if (metadata.durationMs > 0) metadata.durationMs else song.duration
        )

        // Other technical specs, falling back to stored values
        val finalSampleRate = if (metadata.sampleRate > 0) metadata.sampleRate else song.sampleRate
        // Sample rate and bit depth fall back to the stored values when the result has none. The
        // bitrate above always goes through FormatUtils instead, using the stored size and the
        // best known duration.
        val finalBitDepth = if (metadata.bitDepth > 0) metadata.bitDepth else song.bitDepth

        // Compute quality level from the technical specs
        val formatName = song.format
        // Same mapping as in extractMetadataFromTracks: FLAC at 48000 Hz and 24 bits is HI_RES
        // because its depth is above 16.
        val qualityLevel = when {
            // Lossless formats
            formatName in listOf("FLAC", "WAV", "APE", "DSD", "DSF", "DFF", "ALAC", "DSL") -> {
                if (finalSampleRate > 48000 || finalBitDepth > 16) {
                    com.mimetix.monomusic.data.AudioQuality.HI_RES
                } else {
                    com.mimetix.monomusic.data.AudioQuality.LOSSLESS
                }
            }
            // Lossy
            finalBitrate >= 320 -> com.mimetix.monomusic.data.AudioQuality.HIGH
            else -> com.mimetix.monomusic.data.AudioQuality.STANDARD
        }

        // Update database
        val finalTitle = metadata.title ?: song.title
        // A null field in the result keeps the stored value.
        val finalArtist = metadata.artist ?: song.artist
        val finalAlbum = metadata.album ?: song.album
        
        songDao.updateSongMetadata(songId, finalTitle, finalArtist, finalAlbum)
        
        // Store the extracted cover path
        val coverPath = metadata.coverPath
        // Only a non-null cover path from the result is stored; otherwise the existing cover is
        // left alone.
        if (coverPath != null) {
            songDao.updateCustomCover(songId, coverPath)
        }
        
        // A duration of 0 or below is not written.
        if (metadata.durationMs > 0) {
            songDao.updateSongDuration(songId, metadata.durationMs)
        }
        
        if (finalSampleRate > 0 || finalBitrate > 0 || finalBitDepth > 0) {
            // Also update sample rate, bitrate and bit depth when available
            songDao.updateTrackFormatInfo(
                songId,
                finalSampleRate,
                finalBitrate,
                finalBitDepth,
                qualityLevel.name,
                com.mimetix.monomusic.utils.FormatUtils.generateQualityTag(qualityLevel),
                com.mimetix.monomusic.utils.FormatUtils.generateQualityDetail(
                    song.format,
                    qualityLevel,
                    finalBitDepth,
                    finalSampleRate,
                    finalBitrate
                )
            )
        }
    }
    
    /**
     * Queues the ids of up to three items after the current one for background parsing and
     * caching. Indices follow list order and do not wrap around, and items whose mediaId is not a
     * number are skipped. Example: at index 5 of 7 items, only index 6 is queued.
     */
    @OptIn(UnstableApi::class)
    private fun preCacheNextSongs(player: Player) {
        // An empty timeline has no current index to count from.
        val timeline = player.currentTimeline
        if (timeline.isEmpty) return
        
        val currentIndex = player.currentMediaItemIndex
        val count = player.mediaItemCount
        
        // Pre-parse next 3 songs to ensure smooth transitions
        val idsToPreParse = mutableListOf<Long>()
        for (i in 1..3) {
            val nextIndex = currentIndex + i
            if (nextIndex < count) {
                val mediaItem = player.getMediaItemAt(nextIndex)
                mediaItem.mediaId.toLongOrNull()?.let { idsToPreParse.add(it) }
            }
        }
        
        // Nothing is launched when no following item has a numeric id.
        if (idsToPreParse.isEmpty()) return
        
        // Parse (and, for remote songs, cache) the upcoming songs in the background
        serviceScope.launch(Dispatchers.Default) {
            // Runs on the default dispatcher, off the main thread. The work it calls uses the
            // repository, SongDao and the download manager, and touches no player.
            preCacheNextSongs(idsToPreParse)
        }
    }

    /**
     * Handles the queued ids one at a time, in order; an id with no song row is skipped.
     */
    private suspend fun preCacheNextSongs(idsToCache: List<Long>) {
        for (id in idsToCache) {
            val song = repository.getSongById(id) ?: continue

            // ensure essential metadata
            val isMetadataComplete =
                song.duration != 0L &&
                        song.artist != "未知艺术家" &&
                        song.artist != "Unknown Artist" &&
                        song.sampleRate > 0 &&
                        song.bitrate > 0 &&
                        song.bitDepth > 0

            // Uses the same completeness rule as extractMetadataFromTracks, so a song that is
            // already complete is not parsed again here.
            if (!isMetadataComplete) {
                parseMetadataViaNetwork(id)
            }

            // cache into disk for remote songs
            if (song.isRemote &&
                song.path?.startsWith("http") == true &&
                SettingsManager.autoCacheEnabled.value
            ) {
                // Remote http paths are downloaded only when auto caching is on. A two-second
                // pause follows each such call, so three remote songs add six seconds of pauses.
                MusicDownloadManager.downloadSong(this, song)

                // pause before caching the next song
                delay(2000)
            }
        }
    }

    /**
     * Refresh home screen widget with current playback state.
     */
    @OptIn(UnstableApi::class)
    private fun refreshWidget() {
        // Nothing is drawn without a session. With no current item, the widget gets the fixed
        // fallback title and artist strings and no artwork.
        val player = mediaSession?.player ?: return
        val mediaItem = player.currentMediaItem
        val title = mediaItem?.mediaMetadata?.title?.toString() ?: "Mono Music"
        val artist = mediaItem?.mediaMetadata?.artist?.toString() ?: "纯粹聆听"
        val isPlaying = player.isPlaying
        val artworkUri = mediaItem?.mediaMetadata?.artworkUri?.toString()

        val appWidgetManager = android.appwidget.AppWidgetManager.getInstance(this)
        // Every placed instance of MusicWidgetProvider gets the same values; with none placed, the
        // loop does nothing.
        val widgetIds = appWidgetManager.getAppWidgetIds(
            android.content.ComponentName(this, MusicWidgetProvider::class.java)
        )

        widgetIds.forEach { widgetId ->
            MusicWidgetProvider.updateAppWidget(
                this,
                appWidgetManager,
                widgetId,
                title,
                artist,
                isPlaying,
                artworkUri
            )
        }
    }

    /**
     * Flips the stored favorite flag of the song named by the session's favorite command, then
     * redraws the heart button for that song.
     */
    @OptIn(UnstableApi::class)
    private fun toggleFavorite(trackId: Long) {
        serviceScope.launch {
            // Takes only the first list the flow emits; an id that is not in it changes nothing.
            val allSongs = songDao.getAllSongs().first()
            val song = allSongs.find { it.id == trackId }
            song?.let {
                val newStatus = !it.isFavorite
                songDao.updateFavoriteStatus(trackId, newStatus)
                
                // Dynamic update of the custom layout
                updateNotificationLayout(trackId.toString())
            }
        }
    }

    /**
     * Replaces the session's custom layout with a single heart button that shows whether the song
     * is a favorite. A null id leaves the layout as it is.
     */
    @OptIn(UnstableApi::class)
    private fun updateNotificationLayout(mediaId: String?) {
        // The mediaId is parsed as a Long inside the coroutine; one that is not a number has no button.
        if (mediaId == null) return
        serviceScope.launch {
            // Use suspending data access to ensure we get the LATEST state
            val isFavorite = songDao.isSongFavorite(mediaId.toLongOrNull() ?: return@launch)

            // The button carries the COMMAND_FAVORITE session command, which the session callback
            // set up in onCreate answers with toggleFavorite. Label and icon switch between the
            // liked and unliked forms.
            val heartButton = CommandButton.Builder()
                .setDisplayName(if (isFavorite) "取消喜欢" else "喜欢")
                .setSessionCommand(
                    SessionCommand(MediaSessionCallback.COMMAND_FAVORITE, Bundle.EMPTY)
                )
                .setIconResId(if (isFavorite) com.mimetix.monomusic.R.drawable.ic_heart_red else com.mimetix.monomusic.R.drawable.ic_heart_outline)
                .build()

            // Update the layout of the active session
            mediaSession?.setCustomLayout(listOf(heartButton))
        }
    }


    /**
     * Every controller gets the same session. After onDestroy it is null, which the base service
     * takes as refusing the connection.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    /**
     * Order matters: coroutines stop first, then the effects and visualizer are released, then the
     * player and session.
     */
    override fun onDestroy() {
        // Ends metadata and favourite work still running, before the player and database go.
        serviceScope.cancel()
        // Release equalizer manager
        audioEffectsManager.release()
        visualizerManager.release()
        
        mediaSession?.run {
            // This is the session's player, the forwarding wrapper, so the release is passed on to
            // the ExoPlayer.
            player.release()
            release()
            // Clearing the field turns later widget intents and helper calls into no-ops.
            mediaSession = null
        }
        super.onDestroy()
    }
}
