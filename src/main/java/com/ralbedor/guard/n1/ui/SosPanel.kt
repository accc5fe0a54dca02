/*
 * Supplies the details heading slot for the SOS panel.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val sosPanelLambda: @Composable () -> Unit = {
    Text("Detalles")
}
