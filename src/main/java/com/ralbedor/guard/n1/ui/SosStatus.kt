/*
 * Holds one status as a glyph, brief words and a sentence.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.ui.simple.StatusGlyph

data class SosStatus(val glyph: StatusGlyph, val words: String, val sentence: String)
