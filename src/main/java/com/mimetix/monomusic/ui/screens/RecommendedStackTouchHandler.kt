package com.mimetix.monomusic.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp

internal class RecommendedStackTouchHandler(
    private val touchXFactorState: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Records where a new touch lands horizontally, as a fraction of the width,
            // until every pointer has been lifted; then waits for the next touch
            do {
                // The Initial pass sees the event before child elements, so the position is
                // recorded even when a child consumes the touch.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val down = event.changes.firstOrNull { it.changedToDown() }
                if (down != null) {
                    // For example, x = 270 on a 1080-wide area gives 0.25; positions outside the
                    // area clamp to 0 or 1.
                    touchXFactorState.floatValue =
                        (down.position.x / size.width).coerceIn(0.0f, 1.0f)
                }
            } while (event.changes.any { !it.changedToUp() })
        }
    }
}
