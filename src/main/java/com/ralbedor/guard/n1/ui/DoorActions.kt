package com.ralbedor.guard.n1.ui

/**
 * Acciones de aceptar/rechazar puerta.
 */
data class DoorActions(
    val accept: (String, String) -> Unit,
    val reject: (String, String) -> Unit,
)
