/*
 * Click handler that selects an equalizer preset, then refreshes the equalizer info after a short
 * delay.
 */
package com.mimetix.monomusic.ui.player

import com.mimetix.monomusic.ui.PlayerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class EqPresetSelectAction(
    private val index: Int,
    private val playerViewModel: PlayerViewModel,
    private val scope: CoroutineScope
) : Function0<Unit> {
    override fun invoke() {
        // Display index 3 sends preset 2, and index 0 sends -1.
        val target = index - 1
        playerViewModel.setEqPreset(target)
        scope.launch {
            delay(120)
            playerViewModel.refreshEqInfo()
        }
    }
}
