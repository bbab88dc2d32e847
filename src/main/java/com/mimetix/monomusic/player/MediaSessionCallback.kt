/*
 * Exposes the player and its audio effects to media controllers: onConnect grants every controller
 * the default session and player commands plus the app's custom actions, and onCustomCommand
 * dispatches those actions by their action string. A favorite request reads the current item's
 * media ID and hands it to the onFavoriteClick callback. Effect requests read their arguments from
 * the Bundle and pass them to AudioEffectsManager. Only the audio session ID and equalizer info
 * queries return data; every other action, including any not listed, completes at once with a bare
 * success result.
 */
package com.mimetix.monomusic.player

import android.os.Bundle
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * MediaSession のコールバック
 */
class MediaSessionCallback(
    private val player: ExoPlayer,
    private val audioEffectsManager: AudioEffectsManager,
    private val onFavoriteClick: (Long) -> Unit
) : MediaSession.Callback {
    
    /**
     * Media3 delivers a custom command to onCustomCommand only when it is among the session
     * commands granted here, so a new action must be added both here and to the when below.
     */
    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo
    ): MediaSession.ConnectionResult {
        // Starts from the library's default session commands and appends one SessionCommand per
        // custom action, each with empty extras; the action strings must match the cases in
        // onCustomCommand exactly.
        val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
            .add(SessionCommand(COMMAND_FAVORITE, Bundle.EMPTY))
            .add(SessionCommand(COMMAND_GET_AUDIO_SESSION_ID, Bundle.EMPTY))
            .add(SessionCommand(AudioEffectsCommands.COMMAND_EQ_GET_INFO, Bundle.EMPTY))
            .add(SessionCommand(AudioEffectsCommands.COMMAND_EQ_ENABLE, Bundle.EMPTY))
            .add(SessionCommand(AudioEffectsCommands.COMMAND_EQ_SET_PRESET, Bundle.EMPTY))
            .add(SessionCommand(AudioEffectsCommands.COMMAND_EQ_SET_BANDS, Bundle.EMPTY))
            .add(SessionCommand(AudioEffectsCommands.COMMAND_EQ_RESET, Bundle.EMPTY))
            .add(SessionCommand(AudioEffectsCommands.COMMAND_BASS_BOOST_ENABLE, Bundle.EMPTY))
            .add(SessionCommand(AudioEffectsCommands.COMMAND_BASS_BOOST_SET_STRENGTH, Bundle.EMPTY))
            .add(SessionCommand(AudioEffectsCommands.COMMAND_VIRTUALIZER_ENABLE, Bundle.EMPTY))
            .add(SessionCommand(AudioEffectsCommands.COMMAND_VIRTUALIZER_SET_STRENGTH, Bundle.EMPTY))
            .build()

        // Every controller is accepted with the same command sets; nothing here depends on which
        // controller is connecting.
        return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailableSessionCommands(sessionCommands)
            .setAvailablePlayerCommands(MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS)
            .build()
    }
    
    /**
     * Every branch returns an already completed future, so the effect changes run before the
     * result is handed back.
     */
    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle
    ): ListenableFuture<SessionResult> {
        when (customCommand.customAction) {
            COMMAND_FAVORITE -> {
                // Nothing happens when there is no current item or it has no media ID; otherwise
                // the ID string is converted with toLong(), so items are expected to carry numeric
                // IDs such as "42".
                player.currentMediaItem?.mediaId?.let { mediaId ->
                    onFavoriteClick(mediaId.toLong())
                }
            }
            // AudioSessionId を返す
            COMMAND_GET_AUDIO_SESSION_ID -> {
                // The ID is returned under the key "audio_session_id", and the controller must
                // read that same key from the result extras.
                return Futures.immediateFuture(
                    SessionResult(
                        SessionResult.RESULT_SUCCESS,
                        Bundle().apply { putInt("audio_session_id", player.audioSessionId) }
                    )
                )
            }
            // ===== 均衡器コマンド =====
            AudioEffectsCommands.COMMAND_EQ_GET_INFO -> {
                // The Bundle built by AudioEffectsManager is passed back unchanged as the result
                // extras.
                return Futures.immediateFuture(
                    SessionResult(
                        SessionResult.RESULT_SUCCESS,
                        audioEffectsManager.buildEqInfoBundle()
                    )
                )
            }
            AudioEffectsCommands.COMMAND_EQ_ENABLE -> {
                // A request without the KEY_EQ_ENABLED key calls setEnabled(false).
                audioEffectsManager.setEnabled(args.getBoolean(AudioEffectsCommands.KEY_EQ_ENABLED, false))
            }
            AudioEffectsCommands.COMMAND_EQ_SET_PRESET -> {
                // A missing preset key passes -1 to setPreset; this callback does not check the
                // value.
                audioEffectsManager.setPreset(args.getInt(AudioEffectsCommands.KEY_EQ_PRESET, -1))
            }
            AudioEffectsCommands.COMMAND_EQ_SET_BANDS -> {
                // If the band level array is absent, setBandLevels is not called at all.
                args.getIntArray(AudioEffectsCommands.KEY_EQ_BAND_LEVELS)?.let {
                    audioEffectsManager.setBandLevels(it)
                }
            }
            AudioEffectsCommands.COMMAND_EQ_RESET -> {
                audioEffectsManager.reset()
            }
            AudioEffectsCommands.COMMAND_BASS_BOOST_ENABLE -> {
                audioEffectsManager.setBassBoostEnabled(
                    args.getBoolean(AudioEffectsCommands.KEY_BASS_BOOST_ENABLED, false)
                )
            }
            AudioEffectsCommands.COMMAND_BASS_BOOST_SET_STRENGTH -> {
                // Missing strength keys default to 0 here and in the virtualizer case below.
                audioEffectsManager.setBassBoostStrength(
                    args.getInt(AudioEffectsCommands.KEY_BASS_BOOST_STRENGTH, 0)
                )
            }
            AudioEffectsCommands.COMMAND_VIRTUALIZER_ENABLE -> {
                audioEffectsManager.setVirtualizerEnabled(
                    args.getBoolean(AudioEffectsCommands.KEY_VIRTUALIZER_ENABLED, false)
                )
            }
            AudioEffectsCommands.COMMAND_VIRTUALIZER_SET_STRENGTH -> {
                audioEffectsManager.setVirtualizerStrength(
                    args.getInt(AudioEffectsCommands.KEY_VIRTUALIZER_STRENGTH, 0)
                )
            }
        }
        // Reached by the favorite action, every effect-setting action and any unlisted action; it
        // reports success even when nothing changed.
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }
    
    companion object {
        /**
         * Controllers that send these actions must use these exact strings.
         */
        const val COMMAND_FAVORITE = "com.mimetix.monomusic.FAVORITE"
        const val COMMAND_GET_AUDIO_SESSION_ID = "com.mimetix.monomusic.GET_AUDIO_SESSION_ID"
    }
}
