/*
 * Supplies the title slot for a dialog asking for one more permission.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val gpsAskLambda: @Composable () -> Unit = {
    Text("Un permiso más")
}
