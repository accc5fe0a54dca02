/*
 * Runs the duty screen's argument-free actions as function objects, with an integer id choosing
 * the branch on each call. Ids 0 to 6 and every other non-7 id change the view model's state, and
 * id 7 opens the dialer from the activity. The SOS flow spans three ids: 4 asks the confirmation
 * gate and arms the SOS with an expiry job, 5 asks the gate again and only then builds and sends
 * the incident, and 6 cancels while confirmation is pending. Each branch casts the receiver, so
 * the id must match the constructor used.
 */
package com.ralbedor.guard.n1.ui

import android.content.ActivityNotFoundException
import android.os.SystemClock

import androidx.lifecycle.viewModelScope

import com.ralbedor.guard.n1.duty.WorkingShift
import com.ralbedor.guard.n1.incident.CentralPhoneRules
import com.ralbedor.guard.n1.incident.IncidentDraft
import com.ralbedor.guard.n1.incident.IncidentFactory
import com.ralbedor.guard.n1.incident.IncidentKind
import com.ralbedor.guard.n1.incident.IncidentSeverity
import com.ralbedor.guard.n1.incident.SosConfirmationDecision
import com.ralbedor.guard.n1.location.DutyLocationFeed

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Acciones sin argumentos de la pantalla de servicio: [id] elige cuál se ejecuta sobre
 * el ViewModel o, para la llamada a la central, sobre la actividad.
 */
internal class DutyActions private constructor(
    private val receiver: Any,
    private val id: Int,
) : () -> Unit {
    /**
     * Ids with no branch of their own fall through to the else branch, which clears the round
     * choice.
     */
    constructor(model: DutyViewModel, id: Int) : this(model as Any, id)
    /**
     * Fixes id 7, the only branch that casts the receiver to MainActivity.
     */
    constructor(activity: MainActivity) : this(activity as Any, 7)

    /**
     * Each branch is wrapped in run, so return@run ends that action early without touching state.
     */
    override fun invoke(): Unit = when (id) {
        0 -> run {
        val vm = receiver as DutyViewModel
        val current = vm._state.value
        // Extra photos need a primary photo and are capped below two, so a report holds at most
        // three photos.
        if (!current.busy &&
            current.incidentPhoto != null &&
            current.reportMorePhotos.size < 2
        ) {
            vm._state.update {
                it.copy(
                    error = null,
                    reportCameraOpen = true,
                    reportCameraForMore = true,
                )
            }
        }
    }

    1 -> run {
        val vm = receiver as DutyViewModel
        // Collects the extras plus the primary photo before clearing them; listOfNotNull skips a
        // missing primary, so discard gets only real photos.
        val photos = vm._state.value.reportMorePhotos + listOfNotNull(vm._state.value.incidentPhoto)
        vm._state.update {
            it.copy(
                incidentPhoto = null,
                reportMorePhotos = emptyList(),
            )
        }
        // Descarta cada foto quitada del reporte.
        photos.forEach { vm.discardIncidentPhoto(it) }
    }

    2 -> run {
        val vm = receiver as DutyViewModel
        val current = vm._state.value
        // The checkpoint camera opens only while a checkpoint form is pending and nothing is busy.
        if (!current.busy && current.pendingActionForm != null) {
            vm._state.update {
                it.copy(
                    error = null,
                    checkpointCameraOpen = true,
                )
            }
        }
    }

    3 -> run {
        val vm = receiver as DutyViewModel
        val form = vm._state.value.pendingActionForm ?: return@run
        val photo = form.photo ?: return@run
        // The form drops its photo in state first, then the photo itself is discarded.
        vm._state.update { it.copy(pendingActionForm = form.copy(photo = null)) }
        vm.discardIncidentPhoto(photo)
    }

    4 -> run {
        val vm = receiver as DutyViewModel
        // With no duty, the action stops quietly.
        val duty = vm.requireDuty("enviar SOS") ?: return@run
        val nowMs = System.currentTimeMillis()
        // The server session id is taken only from an Open shift; any other shift arms with a null
        // session.
        val armed = ArmedSos(duty.siteId, (duty as? WorkingShift.Open)?.duty?.serverSessionId)
        // The Confirmed case does nothing here, so the incident is only ever built in branch 5.
        when (val decision = vm.sosConfirmationGate.request(nowMs, armed.dutySessionId)) {
            is SosConfirmationDecision.ConfirmationRequired -> {
                vm.armedSos = armed
                // Estado explícito de "¿confirmar?" con su deadline.
                vm._state.update {
                    it.copy(
                        error = null,
                        sos = it.sos.copy(
                            step = SosStep.Confirming(decision.deadlineEpochMs),
                        ),
                    )
                }
                // Programa el vencimiento del armado en el deadline.
                vm.sosExpireJob?.cancel()
                vm.sosExpireJob = null
                // Any earlier expiry job was cancelled above, so only one job watches the newest
                // deadline.
                vm.sosExpireJob = vm.viewModelScope.launch { vm.scheduleSosExpire(decision.deadlineEpochMs) }
            }
            SosConfirmationDecision.Confirmed -> Unit
        }
    }

    5 -> run {
        val vm = receiver as DutyViewModel
        val armed = vm.armedSos ?: return@run
        val nowMs = System.currentTimeMillis()
        // Sólo se confirma mientras el paso sigue siendo el de confirmación.
        if (vm._state.value.sos.step !is SosStep.Confirming) return@run
        // If the gate still demands confirmation, the arming counts as expired: the SOS is
        // disarmed, the screen shows Expired, and no incident is built.
        when (vm.sosConfirmationGate.request(nowMs, armed.dutySessionId)) {
            SosConfirmationDecision.Confirmed -> Unit
            is SosConfirmationDecision.ConfirmationRequired -> {
                vm.disarmSos()
                vm._state.update { it.copy(sos = it.sos.copy(SosStep.Expired)) }
                return@run
            }
        }
        vm.sosExpireJob?.cancel()
        vm.sosExpireJob = null
        // Clearing armedSos means a repeated confirm tap returns at the armedSos check and cannot
        // send a second SOS.
        vm.armedSos = null
        val incidentId = IncidentFactory.newLocalId("sos")
        val tenantId = vm.accountId()
        vm.countForPilot("events_sos")
        // Sesión: la del Open si coincide con el sitio armado; si no, la del armado.
        val armedSessionId = (vm.ownedDuty() as? WorkingShift.Open)
            ?.duty
            ?.takeIf { it.siteId == armed.siteId }?.serverSessionId
            ?: armed.dutySessionId
        val uiState = vm._state.value
        // A fix is used only if it is at most 120_000_000_000 ns old, which is 120 s on the
        // elapsed-realtime clock.
        val (lat, lng) = IncidentFactory.gpsIfOnDuty(
            session = uiState.session,
            fix = DutyLocationFeed.recent(
                SystemClock.elapsedRealtimeNanos(),
                120_000_000_000L,
            ),
        )
        val draft = IncidentDraft(
            localId = incidentId,
            siteId = armed.siteId,
            dutySessionId = armedSessionId,
            title = "SOS",
            severity = IncidentSeverity.Sos,
            kind = IncidentKind.Sos,
            photo = null,
            note = "",
            gpsLat = lat,
            gpsLng = lng,
            occurredAtEpochMs = nowMs,
        )
        // The screen switches to Sending and the sent counter rises before any network work
        // starts.
        vm._state.update {
            it.copy(
                error = null,
                sos = GuardSosState(
                    sos = SentSos(draft.localId, SosDelivery.Sending, null, null, null, false),
                ),
                sosSent = it.sosSent + 1,
            )
        }
        // confirmSos runs asynchronously in the view model scope, so delivery outcomes arrive
        // through later state updates.
        vm.viewModelScope.launch { vm.confirmSos(draft, tenantId) }
    }

    6 -> run {
        val vm = receiver as DutyViewModel
        // Cancelling applies only while the confirmation step is showing.
        if (vm._state.value.sos.step !is SosStep.Confirming) return@run
        vm.disarmSos()
        vm._state.update {
            it.copy(sos = it.sos.copy(step = SosStep.Cancelled))
        }
    }

    7 -> run {
        val activity = receiver as MainActivity
        try {
            // The phone number is read from the current state at the moment of the tap.
            activity.startActivity(
                CentralPhoneRules.dialIntent(activity.vm.state.value.centralPhone),
            )
        } catch (e: ActivityNotFoundException) {
            // Sin marcador disponible: se avisa por pantalla en vez de fallar.
            activity.vm._state.update {
                it.copy(
                    error = "Este tel\u00e9fono no abre el marcador. Llama a la central desde otro tel\u00e9fono.",
                )
            }
        }
    }

    else -> run {
        val vm = receiver as DutyViewModel
        vm._state.update { it.copy(roundChoice = null) }
    }
    }

}
