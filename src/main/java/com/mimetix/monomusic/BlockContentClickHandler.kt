/*
 * Blocks taps on the content it wraps: the handler consumes every pointer change until the
 * elapsed-realtime clock passes a deadline kept in shared state.
 */
package com.mimetix.monomusic

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler

class BlockContentClickHandler(
    private val blockContentClicksUntil: MutableLongState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            consumeClicksUntil(blockContentClicksUntil)
        }
    }
    private suspend fun AwaitPointerEventScope.consumeClicksUntil(until: MutableLongState) {
        // The deadline is rechecked only after an event arrives, and if it has already passed, the
        // handler returns without consuming anything.
        while (SystemClock.elapsedRealtime() < until.longValue) {
            // In the Initial pass, parents see events before children, so consuming here hides
            // them from child click handlers.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { it.consume() }
        }
    }
}
