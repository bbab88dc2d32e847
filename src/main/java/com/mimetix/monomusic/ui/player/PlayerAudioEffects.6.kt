package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Icon button that keeps calling onRepeat while held down and calls onRelease once the press ends.
@Composable
private fun RepeatIconButton(
    onClick: () -> Unit,
    onRepeat: () -> Unit,
    onRelease: () -> Unit = {},
    enabled: Boolean,
    icon: ImageVector,
    contentDescription: String?,
    tint: Color,
    repeatDelayMs: Long = 320L,
    repeatIntervalMs: Long = 70L
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    var wasPressed by remember { mutableStateOf(false) }

    // Keying on isPressed cancels the repeat loop as soon as the press ends.
    LaunchedEffect(isPressed, enabled) {
        if (!enabled) return@LaunchedEffect
        if (isPressed) {
            wasPressed = true
            delay(repeatDelayMs)
            while (isPressed) {
                onRepeat()
                delay(repeatIntervalMs)
            }
        } else if (wasPressed) {
            wasPressed = false
            onRelease()
        }
    }

    IconButton(
        onClick = onClick,
        modifier = Modifier.size(32.dp),
        enabled = enabled,
        interactionSource = interactionSource
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = tint
        )
    }
}

// Rounds value to the nearer of the two step multiples (counted from min) around it.
private fun snapToStep(value: Float, min: Float, step: Float): Float {
    // A zero or negative step would divide by zero or invert the range, so the value passes
    // through unsnapped.
    if (step <= 0f) return value
    // Example: min 0, step 0.5, value 1.3 gives a lower multiple of 1.0 and an upper of 1.5; 1.3
    // is nearer 1.5. toInt truncates toward zero.
    val snapped = min + ((value - min) / step).toInt() * step
    val upper = snapped + step
    // A value exactly halfway rounds up: 1.25 gives 1.5.
    return if (value - snapped < upper - value) snapped else upper
}
