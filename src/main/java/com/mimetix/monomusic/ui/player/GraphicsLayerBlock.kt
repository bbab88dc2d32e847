/*
 * Applies alpha, scale and vertical offset to a graphics layer, reading each state's current value
 * every time the layer block runs.
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class GraphicsLayerBlock(
    private val alphaDelegate: State<Float>,
    private val scaleDelegate: State<Float>,
    private val offsetYDelegate: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = alphaDelegate.value
        // One scale value drives both axes, so the content keeps its proportions.
        graphicsLayer.scaleX = scaleDelegate.value
        graphicsLayer.scaleY = scaleDelegate.value
        graphicsLayer.translationY = offsetYDelegate.value
    }
}
