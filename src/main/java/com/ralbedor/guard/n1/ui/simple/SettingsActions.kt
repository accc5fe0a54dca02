package com.ralbedor.guard.n1.ui.simple

/** Las 4 acciones de ajustes, agrupadas en un solo parámetro. */
data class SettingsActions(
    val ackOrder: () -> Unit,
    val flushQueue: () -> Unit,
    val reloadShifts: () -> Unit,
    val signOut: () -> Unit,
)
