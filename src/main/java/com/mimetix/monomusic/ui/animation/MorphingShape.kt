package com.mimetix.monomusic.ui.animation

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * A rounded rectangle whose corner radius depends on the animation progress.
 *
 * - progress 0.0 = corners rounded by half of the shorter side
 * - progress 1.0 = square corners
 */
class MorphingShape(
    private val progress: Float,
    private val size: Size
) : Shape {
    /**
     * The radius is recomputed from the size passed here on every call, so the outline always
     * matches the bounds it is drawn in.
     */
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // Half the shorter side is the largest radius that fits. For 100×60 it is 30, and progress
        // 0.5 gives 15.
        val circleRadius = minOf(size.width, size.height) / 2f
        // Interpolate corner radius from full rounding down to square corners
        val cornerRadius = circleRadius * (1f - progress)

        val path = Path().apply {
            addRoundRect(
                RoundRect(
                    rect = Rect(0f, 0f, size.width, size.height),
                    cornerRadius = CornerRadius(cornerRadius)
                )
            )
        }
        return Outline.Generic(path)
    }
}
