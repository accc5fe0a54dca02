/*
 * Colors a RUT field's dashes and dots by rebuilding its text character by character, wrapping
 * each separator in an accent span.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle

/** Draws the RUT's `-` and `.` in [accent]; other characters keep the
 *  surrounding color. Same text, same cursor mapping — color only. */
internal data class RutSeparators(val accent: Color) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Built from the plain text, so any spans the input already carried are dropped.
        val styled = buildAnnotatedString {
            for (char in text.text) {
                if (char == '-' || char == '.') {
                    withStyle(SpanStyle(color = accent)) { append(char) }
                } else {
                    append(char)
                }
            }
        }
        // Identity holds because each input character appends exactly one, so "12.345-K" stays 8
        // characters.
        return TransformedText(styled, OffsetMapping.Identity)
    }
}
