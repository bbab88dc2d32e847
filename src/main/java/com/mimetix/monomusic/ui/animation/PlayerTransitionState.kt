package com.mimetix.monomusic.ui.animation

/**
 * States for the player mini ↔ new player transition
 */
enum class PlayerTransitionState {
    /**
     * The start methods only move COLLAPSED to EXPANDING and EXPANDED to COLLAPSING.
     */
    COLLAPSED,   // Mini player state
    EXPANDING,   // Transitioning from mini to new player
    EXPANDED,    // Full new player
    COLLAPSING   // Transitioning from new player to mini
}
