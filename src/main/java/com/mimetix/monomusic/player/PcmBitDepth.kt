package com.mimetix.monomusic.player

/**
 * Available PCM bit depth options for audio output
 */
enum class PcmBitDepth {
    AUTO,        // Automatically select based on audio characteristics
    PCM_16BIT,   // 16-bit PCM
    PCM_24BIT,   // 24-bit PCM
    PCM_32BIT,   // 32-bit PCM
    /**
     * Float samples, not 32-bit integer PCM, though both are 32 bits wide.
     */
    PCM_32BIT_FLOAT // 32-bit Float PCM
}
