/*
 * Runs the parameterless DutyViewModel actions, choosing one branch by the integer kind fixed at
 * construction, so an instance can be passed wherever a () -> Unit is expected. Most branches read
 * a snapshot of model._state, return early when a precondition fails, make the visible change
 * synchronously through _state.update, and launch the slower work as a suspend *Run function in
 * viewModelScope. GPS marking spans two calls: markGpsPointAction can park a plan in
 * model.farMarkPlan and show farFromPoint, and a later markFarPointAction or dismissFarPointAction
 * consumes or clears it. Any kind outside 0..28 reaches the else branch, which promotes the next
 * extra incident photo.
 */
package com.ralbedor.guard.n1.ui

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.GeoPoint
import com.ralbedor.guard.n1.duty.isValid
import com.ralbedor.guard.n1.face.FaceEvent
import com.ralbedor.guard.n1.location.DutyLocationFeed
import com.ralbedor.guard.n1.patrol.CheckpointDistance
import com.ralbedor.guard.n1.patrol.FarFromPoint
import com.ralbedor.guard.n1.patrol.GpsMarkPlan
import com.ralbedor.guard.n1.patrol.PatrolSessionState
import com.ralbedor.guard.n1.porter.PassScan
import com.ralbedor.guard.n1.postorder.ActionFormValidation
import com.ralbedor.guard.n1.postorder.CheckpointActionFormLogic
import com.ralbedor.guard.n1.session.CredentialClockInGate
import com.ralbedor.guard.n1.session.clockInGate
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Acciones sin parámetros del [DutyViewModel] (handlers de botón y similares).
 *
 * @param kind discriminador que selecciona el cuerpo del when.
 */
internal class DutyViewModelAction(
    private val model: DutyViewModel,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> model.loadCurrentPostOrder()
            1 -> {
                // When requireDuty yields null the acknowledgment stops here, before any state
                // change.
                val duty = model.requireDuty("acusar la orden") ?: return
                // An order only counts if its siteId matches the duty's site; an order loaded for
                // another site is treated as missing and reported.
                val order = model._state.value.postOrder?.takeIf { it.siteId == duty.siteId }
                if (order == null) {
                    model._state.update {
                        it.copy(error = "No hay orden de puesto cargada")
                    }
                    return
                }
                // This gate is checked after the missing-order error, so a missing order is still
                // reported, while a failed gate returns silently.
                if (!model._state.value.canAcknowledgeOrder) return
                val acct = model.accountId()
                // The account id and timestamp are taken at tap time and handed to the coroutine,
                // so the run uses these values rather than later ones.
                val now = System.currentTimeMillis()
                // acknowledgingOrder is raised and the old error cleared before launching, so the
                // state already shows the acknowledgment as in progress.
                model._state.update {
                    it.copy(error = null, acknowledgingOrder = true)
                }
                model.viewModelScope.launch {
                    ackPostOrderRun(duty, model, acct, order, now)
                }
            }
            2 -> {
                // With no closed session id the DAR fetch is not attempted and nothing else
                // changes.
                val id = model._state.value.closedSessionId
                if (id != null) {
                    model.viewModelScope.launch { fetchDarRun(model, id) }
                }
            }
            3 -> {
                // Clears the closed-shift summary, its session id, its DAR and both error fields
                // in one update, so none of them outlives the others.
                model._state.update {
                    it.copy(
                        closedShift = null,
                        closedSessionId = null,
                        error = null,
                        closedDar = null,
                        darError = null,
                    )
                }
            }
            // Sign-out only runs with a loaded profile; onDuty records whether the session was
            // Active at tap time and is passed to signOutRun.
            4 -> if (model.credentials.profile.value != null) {
                val session = model._state.value.session
                val onDuty = session is DutySession.Active
                model.viewModelScope.launch {
                    signOutRun(model, onDuty)
                }
            }
            5 -> {
                val duty = model.requireDuty("iniciar la ronda") ?: return
                val existing = model._state.value.patrol
                // A patrol already InProgress or Closing makes the start a silent no-op, so a
                // repeated tap cannot start a second round.
                if (existing?.state == PatrolSessionState.InProgress ||
                    existing?.state == PatrolSessionState.Closing
                ) {
                    return
                }
                val block = model._state.value.patrolOrderBlock
                // A non-null patrolOrderBlock is itself the message shown as error, and the round
                // is not started.
                if (block != null) {
                    model._state.update {
                        it.copy(
                            error = block,
                        )
                    }
                    return
                }
                val siteId = duty.siteId
                model.viewModelScope.launch {
                    startPatrolRun(model, siteId)
                }
            }
            6 -> {
                val current = model._state.value.patrol ?: return
                if (current.state != PatrolSessionState.InProgress) return
                val route = model.ownedRoute() ?: return
                // Zero points left completes the round at once; otherwise, e.g. 3 points left, the
                // state gets CloseWithPointsLeft(3), which kind 26 confirms and kind 27 dismisses.
                val left = current.pointsLeft(route)
                if (left == 0) {
                    model.completePatrolRun()
                } else {
                    model._state.update {
                        it.copy(closePatrolOffer = CloseWithPointsLeft(left))
                    }
                }
            }
            7 -> {
                val form = model._state.value.pendingActionForm ?: return
                val checkpoint = model._state.value.pendingCheckpoint ?: return
                // Collects labels of required unchecked items, e.g. required A checked, required B
                // unchecked and optional C unchecked give [B], producing the error Faltan ítems
                // requeridos: B.
                val missing = form.items.filter { it.required && !it.checked }.map { it.label }
                val validation =
                    if (missing.isEmpty()) {
                        ActionFormValidation.Ok
                    } else {
                        ActionFormValidation.MissingRequired(missing)
                    }
                when (validation) {
                    is ActionFormValidation.MissingRequired -> {
                        model._state.update {
                            it.copy(error = "Faltan \u00edtems requeridos: " + validation.labels.joinToString())
                        }
                    }
                    ActionFormValidation.Ok -> {
                        // Answers are encoded only after validation passes, so an incomplete form
                        // never reaches confirmActionFormRun.
                        val answers = CheckpointActionFormLogic.encodeAnswersJson(form)
                        val preferNfc = model._state.value.pendingPreferNfc
                        val gpsMark = model._state.value.pendingGpsMark
                        // Without a pending scan the checkpoint's own qrPayload is sent as the
                        // scan value.
                        val scan = model._state.value.pendingScan ?: checkpoint.qrPayload
                        model.viewModelScope.launch {
                            confirmActionFormRun(
                                model,
                                gpsMark,
                                checkpoint,
                                answers,
                                scan,
                                preferNfc,
                                form,
                            )
                        }
                    }
                }
            }
            8 -> {
                // The photo reference is read before withoutPendingForm clears the form, so it can
                // still be discarded afterwards.
                val photo = model._state.value.pendingActionForm?.photo
                model._state.update {
                    withoutPendingForm(it).copy(
                        incidentBusy = false,
                    )
                }
                if (photo != null) model.discardIncidentPhoto(photo)
            }
            9 -> {
                model.viewModelScope.launch {
                    refreshHandedRun(model)
                }
            }
            10 -> model.refreshPorter()
            11 -> {
                model.viewModelScope.launch {
                    undoPorterEntryRun(model)
                }
            }
            12 -> model.porteria._state.update { it.copy(undoEntry = null) }
            13 -> {
                val porteria = model.porteria
                // Bumps the passRequest counter in the same step that resets passScan to Idle.
                porteria.passRequest.incrementAndGet()
                porteria._state.update { it.copy(passScan = PassScan.Idle) }
            }
            14 -> {
                model.viewModelScope.launch {
                    refreshVisitsTodayRun(model)
                }
            }
            15 -> {
                model.viewModelScope.launch {
                    moreVisitsHistoryRun(model)
                }
            }
            16 -> {
                model.viewModelScope.launch {
                    moreParcelsHistoryRun(model)
                }
            }
            17 -> {
                val now = model._state.value
                // Ignored while busy or locating; then a Waiting ask resumes the checks and
                // relaunches checkOverrideRun, a Queued ask only requests a fix, and any other ask
                // does nothing.
                if (now.busy || now.locating) return
                val ask = now.overrideAsk
                if (ask is OverrideAsk.Waiting) {
                    model.resumeOverrideChecks()
                    model.viewModelScope.launch { checkOverrideRun(model) }
                } else if (ask is OverrideAsk.Queued) {
                    model._state.update { fixRequested(it) }
                }
            }
            18 -> {
                val now = model._state.value
                // canAskEarly is judged against the current wall-clock time; when it is false the
                // tap does nothing.
                if (!SosStep.canAskEarly(now, OffsetDateTime.now())) return
                val gate = now.credentialCard?.let { clockInGate(it) }
                // A Blocked credential gate diverts to beginEnterDuty; a missing credential card
                // gives a null gate and continues on the early-ask path.
                if (gate is CredentialClockInGate.Blocked) {
                    model.beginEnterDuty()
                    return
                }
                // The settled ask is dropped before the fix request is applied, then a
                // Tapped(false) face event is sent.
                model._state.update { fixRequested(SosStep.dropSettledAsk(it)) }
                model.face(FaceEvent.Tapped(false))
            }
            19 -> {
                model.viewModelScope.launch {
                    refreshLogbookRun(model)
                }
            }
            20 -> markGpsPointAction()
            21 -> askSkipPointAction()
            22 -> {
                model._state.update {
                    it.copy(
                        pendingReason = null,
                    )
                }
            }
            23 -> markFarPointAction()
            24 -> dismissFarPointAction()
            25 -> {
                val current = model._state.value.patrol ?: return
                if (current.state != PatrolSessionState.Closing) return
                model.viewModelScope.launch {
                    // A close retry is only attempted while the round is Closing, and the patrol
                    // snapshot read here is what the run receives.
                    retryRoundCloseRun(model, current)
                }
            }
            26 -> model.completePatrolRun()
            27 -> dismissClosePatrolAction()
            28 -> openIncidentCameraAction()
            else -> {
                // With incidentPhoto P and reportMorePhotos [Q, R], the result is incidentPhoto Q
                // and [R], then P is discarded; with no extra photos incidentPhoto becomes null.
                val stale = model._state.value.incidentPhoto ?: return
                // La siguiente foto adicional pasa a ser la principal.
                model._state.update {
                    it.copy(
                        incidentPhoto = it.reportMorePhotos.firstOrNull(),
                        reportMorePhotos = it.reportMorePhotos.drop(1),
                    )
                }
                model.discardIncidentPhoto(stale)
            }
        }
    }

    /**
     * Marks the next checkpoint of an owned, in-progress round by GPS; without such a checkpoint
     * it only sets an error.
     */
    private fun markGpsPointAction() {
        val route = model.ownedRoute()
        val patrol = model._state.value.patrol
        val next =
            if (route != null && patrol?.state == PatrolSessionState.InProgress) {
                patrol.nextCheckpoint(route)
            } else {
                null
            }
        if (next == null) {
            model._state.update {
                it.copy(
                    error = "No hay un punto por marcar",
                )
            }
            return
        }
        // Sólo vale un fix de los últimos 20 s (en nanosegundos), no simulado y válido;
        // sin él se pide un motivo.
        val nowNs = SystemClock.elapsedRealtimeNanos()
        val fix = DutyLocationFeed.recent(nowNs, 20_000_000_000L)
        // A negative accuracy becomes null and a non-positive fix time becomes null, so the plan
        // carries only plausible values.
        val plan =
            if (fix == null || fix.mocked || !isValid(fix)) {
                GpsMarkPlan.NeedsReason
            } else {
                GpsMarkPlan.WithFix(
                    lat = fix.latitude,
                    lng = fix.longitude,
                    accuracyM = fix.accuracyM?.takeIf { it >= 0 },
                    fixedAtEpochMs = fix.recordedAtEpochMs.takeIf { it > 0 },
                )
            }
        when (plan) {
            is GpsMarkPlan.WithFix -> {
                // Lejos del punto → se pide confirmación antes de marcar.
                val farFrom =
                    plan.let { p ->
                        val cpLat = next.lat
                        val cpLng = next.lng
                        // The distance check needs both checkpoint coordinates and a positive
                        // radius; without them farFrom is null and the mark goes ahead.
                        val radius = next.radiusM?.takeIf { it > 0 }
                        if (cpLat != null && cpLng != null && radius != null) {
                            val d =
                                CheckpointDistance.meters(
                                    GeoPoint(cpLat, cpLng),
                                    GeoPoint(p.lat, p.lng),
                                )
                            // With a radius of 30 m, a fix 45 m away gives FarFromPoint and asks
                            // for confirmation, while 20 m away launches markGpsPointRun directly.
                            if (d > radius) {
                                FarFromPoint(next.id, next.name, d, radius)
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    }
                if (farFrom != null) {
                    // The exact plan is kept on the model so that confirming later marks with this
                    // fix instead of reading a new one.
                    model.farMarkPlan = plan
                    model._state.update { it.copy(error = null, farFromPoint = farFrom) }
                    return
                }
                model.viewModelScope.launch {
                    markGpsPointRun(model, next, plan)
                }
            }
            // No usable fix turns into a NoFix reason prompt for the same checkpoint; kind 22
            // clears that prompt.
            GpsMarkPlan.NeedsReason -> {
                model._state.update {
                    it.copy(
                        error = null,
                        pendingReason =
                            ReasonPrompt(
                                checkpointId = next.id,
                                checkpointName = next.name,
                                kind = ReasonPromptKind.NoFix,
                            ),
                    )
                }
            }
        }
    }

    /**
     * Uses the same next-checkpoint selection as GPS marking, but opens a Skip reason prompt
     * instead of marking.
     */
    private fun askSkipPointAction() {
        val route = model.ownedRoute()
        val patrol = model._state.value.patrol
        val go =
            if (route != null && patrol?.state == PatrolSessionState.InProgress) {
                patrol.nextCheckpoint(route)
            } else {
                null
            }
        if (go == null) {
            model._state.update {
                it.copy(
                    error = "No hay un punto por omitir",
                )
            }
        } else {
            model._state.update {
                it.copy(
                    error = null,
                    pendingReason =
                        ReasonPrompt(
                            checkpointId = go.id,
                            checkpointName = go.name,
                            kind = ReasonPromptKind.Skip,
                        ),
                )
            }
        }
    }

    private fun markFarPointAction() {
        // Without a far-from-point prompt there is nothing to confirm.
        val far = model._state.value.farFromPoint ?: return
        val plan = model.farMarkPlan
        // The prompt and the stored plan are cleared before any check, so even a rejected
        // confirmation consumes them.
        model._state.update {
            it.copy(
                farFromPoint = null,
            )
        }
        model.farMarkPlan = null
        val route = model.ownedRoute()
        val patrol = model._state.value.patrol
        val go =
            if (route != null && patrol?.state == PatrolSessionState.InProgress) {
                patrol.nextCheckpoint(route)
            } else {
                null
            }
        // The next checkpoint is resolved again and must still be the one the prompt named; if it
        // changed in the meantime, or no plan was stored, nothing is marked.
        if (plan == null || go == null || go.id != far.checkpointId) return
        model.viewModelScope.launch {
            markFarPointRun(model, go, plan)
        }
    }

    private fun dismissFarPointAction() {
        // Dismissal clears the stored plan together with the prompt, so a later confirmation finds
        // nothing to mark.
        model.farMarkPlan = null
        model._state.update {
            it.copy(
                farFromPoint = null,
            )
        }
    }

    private fun dismissClosePatrolAction() {
        model._state.update {
            it.copy(
                closePatrolOffer = null,
            )
        }
    }

    private fun openIncidentCameraAction() {
        // The camera is not opened while busy; opening it clears the error and resets
        // pendingExtraIncident.
        if (model._state.value.busy) return
        model._state.update {
            it.copy(
                error = null,
                cameraOpen = true,
                pendingExtraIncident = false,
            )
        }
    }
}
