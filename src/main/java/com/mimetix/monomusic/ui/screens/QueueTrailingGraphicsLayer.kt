/*
 * Graphics-layer block that copies the opacity state's current value into the layer alpha whenever
 * the layer updates.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class QueueTrailingGraphicsLayer(
    private val opacity: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = opacity.value
    }
}
