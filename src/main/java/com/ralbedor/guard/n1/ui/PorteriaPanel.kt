/*
 * Supplies the department label, an unavailable-list message, a prompt to type the department, and
 * an attach slot that emits no UI.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val porteriaDeptLambda: @Composable () -> Unit = {
    Text("Departamento")
}

internal val porteriaListLambda: @Composable () -> Unit = {
    Text("Lista no disponible")
}

internal val porteriaWriteDeptLambda: @Composable () -> Unit = {
    Text("Escribe el departamento")
}

internal val porteriaAttachLambda: @Composable () -> Unit = {
}
