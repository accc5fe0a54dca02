package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.UnitKind

/** Etiqueta del campo de número según el tipo de unidad. */
@Composable
internal fun NumberLabel(kind: MutableState<UnitKind>) {
    // House units take a number or a name; every other kind shows "Número".
    Text(if (kind.value == UnitKind.House) "Número o nombre" else "Número")
}
