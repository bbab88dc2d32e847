/*
 * Turns view-model navigation events into navigation to the player route. Both events skip
 * navigating when the player is already the current destination, and both navigate with
 * launchSingleTop.
 */
package com.mimetix.monomusic

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavHostController
import com.mimetix.monomusic.enums.Route
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.utils.SettingsManager
import kotlinx.coroutines.flow.FlowCollector

class NavigationEventCollector(
    private val lastBottomNavClickAt: MutableLongState,
    private val navController: NavHostController
) : FlowCollector<MusicViewModel.NavigationEvent> {
    override suspend fun emit(event: MusicViewModel.NavigationEvent) {
        when (event) {
            is MusicViewModel.NavigationEvent.ToPlayer -> {
                val elapsed = SystemClock.elapsedRealtime()
                // For example, a click recorded at 10,000 ms and an event at 10,200 ms gives 200 <
                // 350, so the event is dropped, whereas an event at 10,400 ms navigates.
                if (elapsed - lastBottomNavClickAt.longValue < 350L) return
                if (navController.currentDestination?.route != Route.PLAYER.toString()) {
                    navController.navigate(Route.PLAYER.toString()) { launchSingleTop = true }
                }
            }
            is MusicViewModel.NavigationEvent.RestoreComplete -> {
                // After a restore, the app opens the player only when the start-in-player setting
                // is on.
                if (SettingsManager.startInPlayer.value) {
                    if (navController.currentDestination?.route != Route.PLAYER.toString()) {
                        navController.navigate(Route.PLAYER.toString()) { launchSingleTop = true }
                    }
                }
            }
        }
    }
}
