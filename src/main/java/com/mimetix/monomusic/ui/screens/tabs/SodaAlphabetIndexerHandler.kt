package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Maps the vertical touch position to a letter and reports each change of the selected letter.
internal fun sodaAlphabetIndexerHandler(
    verticalBufferPx: Float,
    alphabet: List<String>,
    onLetterSelected: (String) -> Unit,
    haptic: HapticFeedback,
    touchY: MutableFloatState,
    itemHeight: MutableFloatState,
    activeLetter: MutableState<String?>
) = PointerInputEventHandler {
    awaitEachGesture {
        val down = awaitFirstDown()
        touchY.floatValue = down.position.y
        val initialRelativeY = (touchY.floatValue - verticalBufferPx)
        // Example: buffer 8, item height 20, touch y 50 gives 42/20 = 2, the third letter. Touches
        // above or below the strip clamp to the first or last letter, so alphabet must not be
        // empty.
        val initialIndex = (initialRelativeY / itemHeight.floatValue).toInt().coerceIn(0, alphabet.lastIndex)
        val initialChar = alphabet[initialIndex]
        // Only a change of letter notifies and vibrates, so holding on one letter fires once.
        if (activeLetter.value != initialChar) {
            activeLetter.value = initialChar
            onLetterSelected(initialChar)
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }

        verticalDrag(down.id) { change ->
            change.consume()
            touchY.floatValue = change.position.y
            val relativeY = (touchY.floatValue - verticalBufferPx)
            val index = (relativeY / itemHeight.floatValue).toInt().coerceIn(0, alphabet.lastIndex)
            val char = alphabet[index]
            if (activeLetter.value != char) {
                activeLetter.value = char
                onLetterSelected(char)
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        }
        // Runs once the drag ends; -1 is the value left when no finger is down.
        activeLetter.value = null
        touchY.floatValue = -1f
    }
}
