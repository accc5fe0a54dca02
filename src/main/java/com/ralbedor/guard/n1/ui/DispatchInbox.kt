/*
 * Supplies a slot composable showing a Spanish prompt asking whether to return the task.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val dispatchInboxLambda: @Composable () -> Unit = {
    Text("¿Devolver la tarea?")
}
