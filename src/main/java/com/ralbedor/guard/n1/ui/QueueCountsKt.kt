/*
 * Builds the ordered list of labelled pending counts shown to the guard. It mixes session-state
 * flags, separate counters on the state and the shared queue counts.
 */
@file:JvmName("QueueCountsKt")

package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.duty.DutySession

val PENDING_KINDS = listOf(
    QueueKind.Checkpoints, QueueKind.Incidents, QueueKind.OrderAcks, QueueKind.Visits,
    QueueKind.Parcels, QueueKind.Logbook, QueueKind.ResidentRequests, QueueKind.Photos,
    QueueKind.Messages,
)

/** Pendências por categoria, cada uma com o rótulo a mostrar. */
fun DutyUiState.queueCounts(): List<Pair<String, Int>> = buildList {
    // Clock-in and clock-out each count as 1 only while the session is in that unconfirmed or
    // pending step, and 0 otherwise.
    add("Entrada del turno" to if (session is DutySession.ClockInUnconfirmed) 1 else 0)
    add("Salida del turno" to if (session is DutySession.ClockOutPending) 1 else 0)
    add("Respuestas a SOS de residentes" to residentSosOutboxPending)
    val q = queue

    // Counts read through QueueCounts.get, so a kind not yet read shows 0 rather than -1. List
    // order is display order.
    add("Registros de ronda" to q[QueueKind.Checkpoints])
    add("Incidentes y SOS" to q[QueueKind.Incidents])
    add("Detalles de SOS" to sosDetailsPending)
    add("Recibos de orden" to q[QueueKind.OrderAcks])
    add("Tareas" to pendingTaskInstanceIds.size)

    add("Visitas de porter\u00eda" to q[QueueKind.Visits])
    add("Encomiendas" to q[QueueKind.Parcels])
    add("Libro de novedades" to q[QueueKind.Logbook])
    add("Residentes nuevos" to q[QueueKind.ResidentRequests])
    add("Correcciones de deptos" to householdEditsPending)
    add("Fotos por adjuntar" to q[QueueKind.Photos])
    add("Mensajes" to q[QueueKind.Messages])
}
