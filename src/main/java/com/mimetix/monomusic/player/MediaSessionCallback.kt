package com.mimetix.monomusic.player

import android.os.Bundle
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * MediaSession のコールバック
 */
class MediaSessionCallback(
    private val player: Player,
    private val audioEffectsManager: AudioEffectsManager,
    private val onFavoriteClick: (Long) -> Unit
) : MediaSession.Callback {
    
    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo
    ): MediaSession.ConnectionResult {
        // The session forwards only the custom commands listed here to onCustomCommand, so a new
        // action must be added here as well as handled below.
        val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
            .add(SessionCommand(COMMAND_FAVORITE, Bundle.EMPTY))
            .add(SessionCommand(COMMAND_GET_AUDIO_SESSION_ID, Bundle.EMPTY))
            .add(SessionCommand("com.mimetix.monomusic.EQ_GET_INFO", Bundle.EMPTY))
            .add(SessionCommand("com.mimetix.monomusic.EQ_ENABLE", Bundle.EMPTY))
            .add(SessionCommand("com.mimetix.monomusic.EQ_SET_PRESET", Bundle.EMPTY))
            .add(SessionCommand("com.mimetix.monomusic.EQ_SET_BANDS", Bundle.EMPTY))
            .add(SessionCommand("com.mimetix.monomusic.EQ_RESET", Bundle.EMPTY))
            .build()

        // Player commands stay at the library defaults; only the session commands are widened.
        return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailableSessionCommands(sessionCommands)
            .setAvailablePlayerCommands(MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS)
            .build()
    }
    
    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle
    ): ListenableFuture<SessionResult> {
        when (customCommand.customAction) {
            COMMAND_FAVORITE -> {
                // With no current item nothing happens; the media ID must be a numeric string,
                // because toLong throws on any other text.
                player.currentMediaItem?.mediaId?.let { mediaId ->
                    onFavoriteClick(mediaId.toLong())
                }
            }
            // AudioSessionId を返す
            COMMAND_GET_AUDIO_SESSION_ID -> {
                // This returns early so the caller receives the session ID in the result bundle
                // instead of an empty success.
                return Futures.immediateFuture(
                    SessionResult(
                        SessionResult.RESULT_SUCCESS,
                        Bundle().apply { putInt("audio_session_id", player.audioSessionId) }
                    )
                )
            }
            // ===== 均衡器コマンド =====
            "com.mimetix.monomusic.EQ_GET_INFO" -> {
                return Futures.immediateFuture(
                    SessionResult(
                        SessionResult.RESULT_SUCCESS,
                        audioEffectsManager.buildEqInfoBundle()
                    )
                )
            }
            "com.mimetix.monomusic.EQ_ENABLE" -> {
                // A missing key reads as false, so a request without the flag turns the equalizer
                // off.
                audioEffectsManager.setEnabled(args.getBoolean("eq_enabled", false))
            }
            "com.mimetix.monomusic.EQ_SET_PRESET" -> {
                // A missing preset key passes -1 through unchanged.
                audioEffectsManager.setPreset(args.getInt("eq_preset", -1))
            }
            "com.mimetix.monomusic.EQ_SET_BANDS" -> {
                // Without a band array the request is ignored and current levels stay as they are.
                args.getIntArray("eq_band_levels")?.let {
                    audioEffectsManager.setBandLevels(it)
                }
            }
            "com.mimetix.monomusic.EQ_RESET" -> {
                audioEffectsManager.reset()
            }
            "com.mimetix.monomusic.BASS_BOOST_ENABLE" -> {
                audioEffectsManager.setBassBoostEnabled(
                    args.getBoolean("bass_boost_enabled", false)
                )
            }
            "com.mimetix.monomusic.BASS_BOOST_SET_STRENGTH" -> {
                audioEffectsManager.setBassBoostStrength(
                    args.getInt("bass_boost_strength", 0)
                )
            }
            "com.mimetix.monomusic.VIRTUALIZER_ENABLE" -> {
                audioEffectsManager.setVirtualizerEnabled(
                    args.getBoolean("virtualizer_enabled", false)
                )
            }
            "com.mimetix.monomusic.VIRTUALIZER_SET_STRENGTH" -> {
                audioEffectsManager.setVirtualizerStrength(
                    args.getInt("virtualizer_strength", 0)
                )
            }
        }
        // Every other action, including unknown ones, reports success with an empty bundle whether
        // or not the manager applied anything.
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }
    
    companion object {
        const val COMMAND_FAVORITE = "com.mimetix.monomusic.FAVORITE"
        const val COMMAND_GET_AUDIO_SESSION_ID = "com.mimetix.monomusic.GET_AUDIO_SESSION_ID"
    }
}
