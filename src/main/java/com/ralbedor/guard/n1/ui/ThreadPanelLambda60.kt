/*
 * Sets the StatusGlyphKey semantics property to the captured glyph; both classId branches write
 * the same value, so classId does not change the result.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.ui.semantics.SemanticsConfiguration
import com.ralbedor.guard.n1.ui.simple.StatusGlyph
import com.ralbedor.guard.n1.ui.simple.StatusGlyphKey

internal class ThreadPanelLambda60(
    private val glyph: StatusGlyph,
    private val classId: Int,
) : (SemanticsConfiguration) -> Unit {
    override fun invoke(semanticsConfiguration: SemanticsConfiguration) {
        when (classId) {
            0 -> {
                semanticsConfiguration[StatusGlyphKey] = glyph
            }
            else -> {
                semanticsConfiguration[StatusGlyphKey] = glyph
            }
        }
    }
}
