package com.ralbedor.guard.n1.ui.simple

/** The kinds of event on the shift's timeline. */
enum class TurnoEventoTipo {
    Entrada,
    Salida,
    Paquete,
    Entrega,
    Libro,
    Turno,
}
