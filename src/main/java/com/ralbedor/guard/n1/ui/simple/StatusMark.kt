package com.ralbedor.guard.n1.ui.simple

/** What a stage claims, together with the glyph it is shown with. */
data class StatusMark(
    val glyph: StatusGlyph,
    /** The short word for the stage. */
    val word: String,
    /** The whole of what the mark asserts. */
    val sentence: String,
)
