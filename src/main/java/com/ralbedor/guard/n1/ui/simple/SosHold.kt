package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** Estado del botón SOS de mantener presionado. */
class SosHold(val modifier: Modifier) {
    /**
     * Float state holds the value without boxing on every progress update; it starts at 0f.
     */
    var progress by mutableFloatStateOf(0f)

    // neverEqualPolicy: cada asignación notifica, aunque repita el valor.
    var pressed by mutableStateOf(false, neverEqualPolicy())
}
