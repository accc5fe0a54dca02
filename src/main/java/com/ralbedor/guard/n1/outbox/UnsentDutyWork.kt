package com.ralbedor.guard.n1.outbox

/**
 * Trabajo de deber que quedó **solo en este teléfono** (cola sin enviar).
 */
data class UnsentDutyWork(
    val rounds: Int = 0,
    val incidents: Int = 0,
    val logbook: Int = 0,
    val acks: Int = 0,
    val shiftIds: Set<String> = emptySet(),
)
