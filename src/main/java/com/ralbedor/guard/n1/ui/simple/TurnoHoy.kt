package com.ralbedor.guard.n1.ui.simple

/**
 * Estado del turno asignado para la tarjeta «Turno de hoy»; el progreso usa
 * el TONO (ámbar si ya terminó, [over]).
 */
data class TurnoHoy(
    val dayLabel: String,
    val hours: String,
    val chip: String,
    val progress: Float,
    val over: Boolean,
)
