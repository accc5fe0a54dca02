/*
 * Supplies the slot that asks which round to pick.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val roundPickerLambda: @Composable () -> Unit = {
    Text("¿Qué ronda?")
}
