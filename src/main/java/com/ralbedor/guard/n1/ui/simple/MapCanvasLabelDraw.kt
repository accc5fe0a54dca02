/*
 * Draws a short text, such as a marker's number, centred on a point. The text is measured with
 * numberStyle recoloured to the requested colour.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText

class MapCanvasLabelDraw(private val measurer: TextMeasurer, private val numberStyle: TextStyle) : (
        DrawScope,
        String,
        Offset,
        Color
) -> Unit {

    override fun invoke(drawScope: DrawScope, text: String, center: Offset, textColor: Color) {
        // The text is measured anew on every call. Its measured size is then used to shift the
        // top-left corner by half the width and half the height.
        val textToDraw = measurer.measure(text, numberStyle.copy(color = textColor))
        // Centre the measured text on the given point.
        drawScope.drawText(
            textToDraw,
            topLeft = Offset(
                center.x - textToDraw.size.width / 2.0f,
                center.y - textToDraw.size.height / 2.0f,
            ),
        )
    }
}
