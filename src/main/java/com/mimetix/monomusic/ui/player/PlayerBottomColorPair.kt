package com.mimetix.monomusic.ui.player

import androidx.compose.ui.graphics.Color

// Callback that intentionally ignores both colors.
internal object PlayerBottomColorPair : Function2<Color, Color, Unit> {
    /**
     * As an object, all callers share this one stateless instance.
     */
    override fun invoke(
        p1: Color,
        p2: Color
    ) {
    }
}
