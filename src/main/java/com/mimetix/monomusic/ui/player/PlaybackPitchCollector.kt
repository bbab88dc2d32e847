/*
 * Flow collector that forwards every emitted pitch value unchanged to the player view model's
 * setPlaybackPitch.
 */
package com.mimetix.monomusic.ui.player

import com.mimetix.monomusic.ui.PlayerViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackPitchCollector(private val playerViewModel: PlayerViewModel) :
    FlowCollector<Float> {
    override suspend fun emit(
        value: Float
    ) {
        playerViewModel.setPlaybackPitch(value)
    }
}
