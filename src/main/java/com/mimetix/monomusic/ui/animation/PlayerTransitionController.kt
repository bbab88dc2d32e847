package com.mimetix.monomusic.ui.animation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Controller for managing the mini player ↔ new player transition state machine.
 * 
 * This is a simple state machine that tracks transition progress and state.
 */
class PlayerTransitionController {
    
    /**
     * Current state of the transition
     */
    var state: PlayerTransitionState by mutableStateOf(PlayerTransitionState.COLLAPSED)
        private set
    
    /**
     * Animation progress (0.0 to 1.0)
     * 0.0 = fully collapsed (mini player)
     * 1.0 = fully expanded (new player)
     */
    var animationProgress: Float by mutableFloatStateOf(0f)
        private set
    
    /**
     * Content visibility progress (0.0 to 1.0)
     */
    var contentVisibility: Float by mutableFloatStateOf(0f)
        private set
    
    /**
     * Navigation bar offset progress
     * 0.0 when collapsed, 1.0 when expanded
     */
    var navBarOffset: Float by mutableFloatStateOf(0f)
        private set
    
    // Callbacks invoked once a transition completes
    var onExpansionComplete: (() -> Unit)? = null
    var onCollapseComplete: (() -> Unit)? = null
    
    /**
     * Start the expansion transition
     */
    fun startExpansion(onComplete: () -> Unit) {
        // Only starts from COLLAPSED. In any other state the call is ignored and its onComplete is
        // never stored or run.
        if (state == PlayerTransitionState.COLLAPSED) {
            onExpansionComplete = onComplete
            state = PlayerTransitionState.EXPANDING
        }
    }
    
    /**
     * Start the collapse transition
     */
    fun startCollapse(onComplete: () -> Unit) {
        // Only starts from EXPANDED. In any other state the call is ignored and its onComplete is
        // never stored or run.
        if (state == PlayerTransitionState.EXPANDED) {
            onCollapseComplete = onComplete
            state = PlayerTransitionState.COLLAPSING
        }
    }
    
    /**
     * Mark expansion as complete and update state
     */
    fun completeExpansion() {
        // All three values snap to their end so the final frame does not depend on the last update
        // call.
        state = PlayerTransitionState.EXPANDED
        animationProgress = 1f
        contentVisibility = 1f
        navBarOffset = 1f
        // Cleared after running so a repeated completeExpansion call never fires the same callback
        // twice.
        onExpansionComplete?.invoke()
        onExpansionComplete = null
    }
    
    /**
     * Mark collapse as complete and update state
     */
    fun completeCollapse() {
        state = PlayerTransitionState.COLLAPSED
        animationProgress = 0f
        contentVisibility = 0f
        navBarOffset = 0f
        // Cleared after running so a repeated completeCollapse call never fires the same callback
        // twice.
        onCollapseComplete?.invoke()
        onCollapseComplete = null
    }
    
    /**
     * Update animation progress during transition
     */
    fun updateProgress(progress: Float) {
        // Stored as given; the value is not clamped to 0..1.
        animationProgress = progress
    }
    
    /**
     * Update content visibility progress
     */
    fun updateContentVisibility(visibility: Float) {
        contentVisibility = visibility
    }
    
    /**
     * Update navigation bar offset progress
     */
    fun updateNavBarOffset(offset: Float) {
        navBarOffset = offset
    }
    
    /**
     * Check if animation is in progress
     */
    val isAnimating: Boolean
        get() = state == PlayerTransitionState.EXPANDING || state == PlayerTransitionState.COLLAPSING
    
    /**
     * Check if the player is visible (expanding, expanded or collapsing)
     */
    val isVisible: Boolean
        get() = state != PlayerTransitionState.COLLAPSED
}
