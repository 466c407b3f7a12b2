/*
 * Shifts a graphics layer vertically by the given translation and raises it with a shadow only
 * while dragging.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

private class PlayerBarDragLayerBlock(
    private val translation: Float,
    private val isDragging: Boolean,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(
        layer: GraphicsLayerScope,
    ) {
        layer.translationY = translation
        // Converting 8 dp to pixels needs the layer's density, which is why this runs inside
        // with(layer); when not dragging there is no shadow.
        layer.shadowElevation = if (isDragging) with(layer) { 8.dp.toPx() } else 0.0f
    }
}
