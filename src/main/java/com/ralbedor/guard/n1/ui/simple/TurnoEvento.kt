package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.ui.SyncStage

import java.time.OffsetDateTime

/** One event of the shift, with its sync stage. */
data class TurnoEvento(
    val at: OffsetDateTime,
    val type: TurnoEventoTipo,
    val title: String,
    val detail: String,
    val sync: SyncStage,
)
