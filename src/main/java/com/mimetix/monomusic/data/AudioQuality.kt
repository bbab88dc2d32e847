/*
 * Four quality tiers; declaration order gives ordinals HI_RES 0 to STANDARD 3.
 */
package com.mimetix.monomusic.data

enum class AudioQuality { HI_RES, LOSSLESS, HIGH, STANDARD }
