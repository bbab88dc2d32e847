/*
 * Holds derived glow parameters and scales caller-supplied alpha and radius values with them.
 */
package com.mimetix.monomusic.ui.theme

import androidx.compose.ui.unit.Dp

data class BackgroundGlowStyle(
    val normalizedIntensity: Float,
    val emphasis: Float,
    val blurRadius: Dp,
    val canvasAlpha: Float,
    val glowAlphaScale: Float,
    val radiusScale: Float,
    val overlayAlpha: Float,
) {
    /**
     * glowAlphaScale can reach 1.8, so the product is clamped to a valid alpha.
     */
    fun alpha(base: Float): Float = (base * glowAlphaScale).coerceIn(0f, 1f)
    fun radius(base: Float): Float = base * radiusScale
}
