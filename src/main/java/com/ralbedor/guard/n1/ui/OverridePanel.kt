/*
 * Supplies the reason label slot for an override panel.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val overridePanelLambda: @Composable () -> Unit = {
    Text("Motivo")
}
