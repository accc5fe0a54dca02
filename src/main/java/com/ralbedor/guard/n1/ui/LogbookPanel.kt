/*
 * Supplies the note and edit labels for a logbook panel as slot composables.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val logbookNoteLambda: @Composable () -> Unit = {
    Text("Nota")
}

internal val logbookEditLambda: @Composable () -> Unit = {
    Text("Editar")
}
