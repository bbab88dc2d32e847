package com.mimetix.monomusic.ui.animation

/**
 * Animation durations for the player transition, in milliseconds.
 */
object PlayerTransitionDurations {
    /** Duration for expansion animation (mini player → new player) */
    const val EXPANSION = 450
    
    /** Duration for collapse animation (new player → mini player) */
    const val COLLAPSE = 400
    
    /** Delay before new player content starts fading in */
    const val CONTENT_DELAY = 150
    
    /** Stagger delay between different content sections */
    const val CONTENT_STAGGER = 80
    
    /** Navigation slide out duration */
    const val NAV_SLIDE_OUT = 200
    
    /** Navigation slide in duration */
    const val NAV_SLIDE_IN = 250
}
