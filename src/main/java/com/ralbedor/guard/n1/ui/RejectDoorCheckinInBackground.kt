/*
 * Rejects a door check-in through Porteria's API and reports the result on Porteria's shared
 * state. The check-in must still be in the door list and the trimmed reason must be valid before
 * any call is made. While the call runs, the check-in's id stays in doorBusy. settle then gets a
 * Done notice, the decision from DoorCheckins.gone, or a Failed message chosen by status.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.porter.DoorCheckins
import com.ralbedor.guard.n1.porter.DoorDecision
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Rejects a door check-in with a required reason (1 to 280 characters after trimming).
 * A missing or too long reason shows an inline error instead of calling the server.
 */
suspend fun DutyViewModel.rejectDoorCheckinInBackground(checkinId: String, reason: String) {
    withContext(Dispatchers.IO) {
        val porteria = porteria
        // An id that is no longer in the list returns silently and leaves the state unchanged.
        val checkin = porteria._state.value.door.firstOrNull { it.id == checkinId } ?: return@withContext
        val trimmed = reason.trim()
        if (trimmed.isEmpty() || trimmed.length > 280) {
            porteria._state.update { it.copy(doorNotice = null, doorError = "Escribe el motivo del rechazo") }
            return@withContext
        }
        porteria._state.update { it.copy(doorBusy = it.doorBusy + checkinId, doorNotice = null, doorError = null) }
        val result = try {
            porteria.api().rejectDoorCheckin(checkinId, trimmed)
        } finally {
            // finally removes the id from doorBusy even when the call throws; the exception still
            // propagates, so settle is skipped.
            porteria._state.update { it.copy(doorBusy = it.doorBusy - checkinId) }
        }
        porteria.settle(
            checkin,
            when (result) {
                is ApiResult.Ok -> DoorDecision.Done("Solicitud de ${checkin.visitorName} rechazada")
                is ApiResult.Err -> DoorCheckins.gone(result, checkin.visitorName) ?: DoorDecision.Failed(
                    when (result.status) {
                        400 -> "Escribe el motivo del rechazo"
                        401, 403 -> "Tu turno ya no permite atender la puerta. Revisa que sigas en servicio."
                        else -> "Sin conexión. Reintenta o regístrala a mano."
                    }
                )
            },
        )
    }
}
