/*
 * Supplies slots showing a far-from-point warning and a reason label for patrol point controls.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val patrolFarLambda: @Composable () -> Unit = {
    Text("Lejos del punto")
}

internal val patrolReasonLambda: @Composable () -> Unit = {
    Text("Motivo")
}
