/*
 * Flow collector that passes each emitted equalizer band list on to the player view model.
 */
package com.mimetix.monomusic.ui.player

import com.mimetix.monomusic.ui.PlayerViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class EqBandsCollector(private val playerViewModel: PlayerViewModel) :
    FlowCollector<List<Int>> {
    override suspend fun emit(
        value: List<Int>
    ) {
        // Empty lists are skipped, so the current bands stay unchanged.
        if (value.isNotEmpty()) {
            playerViewModel.setEqBands(value)
        }
    }
}
