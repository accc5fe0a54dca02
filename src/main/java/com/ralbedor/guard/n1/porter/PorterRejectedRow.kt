package com.ralbedor.guard.n1.porter

// Fila de un scan rechazado: identidad legible (nombre + documento) y el motivo.
data class PorterRejectedRow(
    val key: String,
    val name: String,
    val docLabel: String,
    val reason: String,
    val plate: String?,
    val capturedAt: String,
    val stage: PorterSyncStage,
)
