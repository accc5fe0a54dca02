/*
 * Builds the title and body text of a dialog that asks whether a person inside has left.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable

class LeaveDialogTitleLambda(
    private val row: com.ralbedor.guard.n1.porter.PorterInsideRow,
) {
    @Composable
    operator fun invoke() {
        // A blank name falls back to a generic phrase, so the question never shows an empty name.
        androidx.compose.material3.Text(
            "¿Salió ${row.name.ifBlank { "esta persona" }}?",
        )
    }
}

class LeaveDialogLambda3(
    private val row: com.ralbedor.guard.n1.porter.PorterInsideRow,
) {
    @Composable
    operator fun invoke() {
        // Null parts are dropped before joining, so with no plate the body is just the id text and
        // the unit words separated by one dot.
        val id = com.ralbedor.guard.n1.porter.EntryGaps.of(
            row.docType,
            row.docNumber,
        )
        androidx.compose.material3.Text(
            listOfNotNull(
                id.text,
                row.plate?.let { "Patente $it" },
                unitWords(row.unitLabel),
            ).joinToString(" · "),
        )
    }
}
