/*
 * Renders one string-editing row chosen by kind: destination chips for 0, a note field for 1, and
 * the document-type choice for any other value.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composable
import com.ralbedor.guard.n1.assistant.NoteField

private class VisitFormStringRow(private val value: String, private val onChange: (String) -> Unit, private val kind: Int) {
    @Composable
    operator fun invoke() = when (kind) {
        0 -> DestinationChips(value, onChange)
        1 -> NoteField(value, onChange)
        else -> DocTypeChoice(value, onChange)
    }
}
