package com.ralbedor.guard.n1.ui.simple

import cl.safedipro.guardia.R

/** The entries of the "Más" menu, in the order they are listed. */
enum class MoreDestination(val label: String, val icon: Int, val testTag: String) {
    TAREAS("Tareas", R.drawable.ic_list_checks, "mas-tareas"),
    AVISOS("Avisos", R.drawable.ic_bell, "mas-avisos"),
    RONDA("Ronda", R.drawable.ic_route, "mas-ronda"),
    MENSAJES("Mensajes", R.drawable.ic_chat, "mas-mensajes"),
    POR_ENVIAR("Por enviar", R.drawable.ic_send, "mas-por-enviar"),
}
