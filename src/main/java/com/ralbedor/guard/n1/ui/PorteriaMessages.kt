package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ThreadUi

/** Estado de la mensajería de Portería: unidades, hilo abierto, mensajes en cola, acciones y aviso. */
data class PorteriaMessages(
    val units: List<ThreadUi>,
    val open: ThreadUi?,
    val queued: Int,
    val actions: ThreadActions,
    val notice: String?,
)
