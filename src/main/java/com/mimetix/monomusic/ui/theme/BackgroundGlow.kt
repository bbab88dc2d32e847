/*
 * Turns a raw glow intensity into a cached BackgroundGlowStyle. The intensity is clamped and bent
 * by a power curve into an emphasis fraction, and the blur, alpha, radius and overlay values are
 * interpolated from that fraction.
 */
package com.mimetix.monomusic.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import kotlin.math.pow

@Composable
fun rememberBackgroundGlowStyle(
    intensity: Float,
    overlayAlphaWhenOff: Float,
    overlayAlphaWhenFull: Float,
    maxBlurRadius: Dp = 180.dp,
): BackgroundGlowStyle {
    // Keyed on all four inputs, so the style is rebuilt only when one of them changes.
    return remember(
        intensity,
        overlayAlphaWhenOff,
        overlayAlphaWhenFull,
        maxBlurRadius,
    ) {
        val normalizedIntensity = intensity.coerceIn(0f, 1f)
        // An exponent above 1 keeps low intensities subtle: 0.5 gives about 0.392, so with the
        // default 180dp the blur is about 70.6dp and radiusScale is about 1.22.
        val emphasis = normalizedIntensity.toDouble().pow(1.35).toFloat()

        BackgroundGlowStyle(
            normalizedIntensity = normalizedIntensity,
            emphasis = emphasis,
            blurRadius = lerp(0.dp, maxBlurRadius, emphasis),
            canvasAlpha = lerpFloat(0f, 0.42f, emphasis),
            glowAlphaScale = lerpFloat(0f, 1.8f, emphasis),
            radiusScale = lerpFloat(1.4f, 0.95f, emphasis),
            overlayAlpha = lerpFloat(overlayAlphaWhenOff, overlayAlphaWhenFull, emphasis),
        )
    }
}

private fun lerpFloat(start: Float, stop: Float, fraction: Float): Float {
    return start + (stop - start) * fraction
}
