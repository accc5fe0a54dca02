/*
 * Folds the values of many flows into DutyViewModel's UI state and its helper desks, with classId
 * choosing which branch handles each emitted value. Each branch casts the untyped value to the
 * type its flow emits, so a flow wired to the wrong classId fails with a ClassCastException. The
 * profile branch rebuilds the whole DutyUiState from data read off disk, then re-arms the face
 * gate and restarts site, credential, round and clock-in work. The outbox branches first store
 * rows on a desk and publish it, then copy the desk's state into model._state and list the rows
 * still pending as QueuedRecord entries. Drained clock-in and clock-out replies settle the current
 * session only when their ids match it.
 */
package com.ralbedor.guard.n1.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.face.FaceGateState
import com.ralbedor.guard.n1.face.FacePayload
import com.ralbedor.guard.n1.incident.CentralPhoneRules
import com.ralbedor.guard.n1.location.DutyLocationFeed
import com.ralbedor.guard.n1.location.DutyLocationService
import com.ralbedor.guard.n1.location.GpsFixStatus
import com.ralbedor.guard.n1.outbox.LogbookEventItem
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.outbox.ParcelEventItem
import com.ralbedor.guard.n1.outbox.PendingClockInDrain
import com.ralbedor.guard.n1.outbox.PorterEventItem
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.patrol.PatrolSession
import com.ralbedor.guard.n1.patrol.PatrolSessionState
import com.ralbedor.guard.n1.porter.HouseholdEdit
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.session.GuardCredential
import com.ralbedor.guard.n1.session.GuardCredentialCard
import com.ralbedor.guard.n1.session.GuardProfile
import com.ralbedor.guard.n1.session.SessionSiteRules
import com.ralbedor.guard.n1.session.StoredCredentialCard
import com.ralbedor.guard.n1.threads.ThreadSignal
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.simple.QueuedRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.time.Instant

/**
 * The flow collectors attached by [DutyViewModel]; [classId] selects which flow this instance handles.
 * The branches mutate [DutyViewModel]'s state through its `internal` members.
 */
internal class DutyCollector(
    private val model: DutyViewModel,
    private val classId: Int,
) : FlowCollector<Any?> {
    /**
     * Runs once per emitted value, in the collecting coroutine, and suspends while a branch reads
     * disk or network off the main thread, so later values of the same flow wait for it.
     */
    @Suppress("UNCHECKED_CAST", "LongMethod", "CyclomaticComplexMethod")
    override suspend fun emit(value: Any?) {
        when (classId) {
            // A null profile means signed out; see emitProfile.
            0 -> emitProfile(value as GuardProfile?)
            // The emitted value is ignored here; each emission only marks the queue as settled.
            1 -> model._state.update { it.withQueueSettled() }
            // Only a false value confirms the restored shift; true is a no-op.
            2 -> if (!(value as Boolean)) model.confirmRestoredShift()
            3 ->
                // A drained clock-in replay confirms the unconfirmed session it belongs to.
                (
                    value as PendingClockInDrain.Outcome
                ).let { drained ->
                    // The row belongs to whichever account enqueued it; another account's duty is left alone.
                    if (drained.record.accountId == model.accountId()) {
                        // While enterDutySending is set, the live call owns the reply, so the
                        // drained outcome is parked on the model rather than applied twice.
                        if (model.enterDutySending) {
                            // An enter-duty call is in flight; hand the drained reply to it.
                            model.drainedWhileSending = drained
                        } else {
                            // A session that is no longer ClockInUnconfirmed, for example one
                            // already Active, drops the drained reply silently.
                            val unconfirmed = model._state.value.session as? DutySession.ClockInUnconfirmed
                            // A replay from an older clock-in carries a different clientEventId
                            // and is ignored.
                            if (unconfirmed != null && unconfirmed.clientEventId == drained.record.clientEventId) {
                                // The site passed along is the one current at drain time, not the
                                // one at enqueue time.
                                model.applyEnterDutyReply(drained, model._state.value.site)
                            }
                        }
                    }
                }
            4 -> // A drained clock-out for the pending session settles it as if the live call had succeeded.
                (
                    value as String?
                ).let { serverSessionId ->
                    val session = model._state.value.session
                    // Any other session type, or a clock-out for another server session, leaves
                    // the state untouched.
                    val pending = session as? DutySession.ClockOutPending
                    if (pending != null && serverSessionId == pending.serverSessionId) {
                        // A synthetic Ok lets applyClockOutReply run its normal success path.
                        model.applyClockOutReply(pending, ApiResult.Ok(Unit))
                    }
                }
            5 -> {
                val queue: QueueKind = QueueKind.Patrol
                // The emitted count replaces the patrol queue count through the same reducer used
                // elsewhere.
                model._state.update { it.applyQueueTo(QueueChange.Observed(queue, (value as Number).toInt())) }
                // Point verdicts are recomputed after the count changes.
                model.refreshPointVerdicts()
            }

            6 -> emitPair(value as Pair<*, *>)

            7 -> // Locally written porter visits that are still open, listed in the visits queue.
                (
                    value as List<PorterEventItem>
                ).also { events ->
                    model.porteria.localEvents = events
                    model.porteria.publish(null)
                    val porter = model.porteria.state.value
                    model._state.update { state ->
                        state.copy(porter = porter).withRecords(
                            QueueKind.Visits,
                            events.filter { PorterSyncStage.isOpen(it.syncState) }.map { rec ->
                                val badge =
                                    when {
                                        // Checks run in order, so an extend row shows "+30 min"
                                        // even if it is also a check_out or a rejection.
                                        rec.isExtend() -> "+30 min"
                                        rec.kind == "check_out" -> "Salida"
                                        rec.isRejected() -> "Rechazo"
                                        else -> "Ingreso"
                                    }
                                // With a blank name the plate is used; if both are empty the blank
                                // part is filtered out below and primary is the badge alone, e.g.
                                // "Salida".
                                val who = rec.name.ifBlank { rec.plate.orEmpty() }
                                // unitLabel "12B" gives "Depto 12B"; without it the destination
                                // area is used, and "Portería" only when both are null.
                                val dest = rec.unitLabel?.let { "Depto $it" } ?: rec.destinationArea ?: "Portería"
                                // The time comes from capturedAt when it parses, otherwise from
                                // the local creation time.
                                QueuedRecord(
                                    primary = listOf(badge, who).filter { it.isNotBlank() }.joinToString(" "),
                                    time = ChileTime.parse(rec.capturedAt)?.let { ChileTime.hhmm(it) }
                                        ?: ChileTime.hhmm(rec.createdAtEpochMs),
                                    secondary = dest,
                                    icon = R.drawable.ic_person,
                                    detectedAtMs = rec.createdAtEpochMs,
                                )
                            },
                        )
                    }
                }

            8 -> // No fix status clears the GPS notice; a status is handed to the view model.
                (
                    value as GpsFixStatus?
                ).let { fix ->
                    if (fix == null) model._state.update { it.copy(gpsNotice = null) } else model.onGpsFix(fix)
                }

            9 -> // The account's own not-yet-confirmed logbook entries.
                (
                    value as List<LogbookEventItem>
                ).also { local ->
                    model.logbookDesk.localEvents = local
                    // Published before the desk state is read, for the same reason as the porter
                    // branch.
                    model.logbookDesk.publish()
                    val desk = model.logbookDesk.state.value
                    model._state.update { state ->
                        state.withLogbook(desk).withRecords(
                            QueueKind.Logbook,
                            local.filterNot { it.syncState == "CONFIRMED" }.map { rec ->
                                val title = rec.title.ifBlank { rec.body.lineSequence().firstOrNull().orEmpty() }
                                QueuedRecord(
                                    primary = listOf("Novedad", title).filter { it.isNotBlank() }.joinToString(": "),
                                    time =
                                        ChileTime.parse(rec.capturedAt)?.let { ChileTime.hhmm(it) }
                                            ?: ChileTime.hhmm(rec.createdAtEpochMs),
                                    secondary = "Libro",
                                    icon = R.drawable.ic_description,
                                    detectedAtMs = rec.createdAtEpochMs,
                                )
                            },
                        )
                    }
                }

            10 -> // The account's own queued notes.
                (
                    value as List<com.ralbedor.guard.n1.outbox.IncidentEventItem>
                ).let { local ->
                    model.logbookDesk.localNotes = local
                    // Notes only update the desk; unlike the logbook branch they add no queue
                    // records.
                    model.logbookDesk.publish()
                }

            11 -> // Store the household edits; a confirmed edit newer than the loaded household triggers a reload.
                (
                    value as List<HouseholdEdit>
                ).let { edits ->
                    model._state.update { state -> state.copy(householdEdits = edits) }
                    // An absent or unparseable householdAt counts as 0, so any confirmed edit with
                    // a positive confirmedAtMs then forces a reload.
                    val appliedAtServer =
                        model._state.value.porter.householdAt
                            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
                            ?: 0L
                    // With householdAt at epoch 1000 ms, an edit confirmed at 1500 ms reloads and
                    // one confirmed at 900 ms does not; a confirmed edit with no confirmedAtMs
                    // never does.
                    if (edits.any {
                            it.stage == PorterSyncStage.Confirmed &&
                                (it.confirmedAtMs ?: 0L) > appliedAtServer
                        }
                    ) {
                        // The edit list has already been stored before the reload starts.
                        model.refreshHousehold()
                    }
                }

            12 -> // The account's own queued edits.
                (
                    value as List<com.ralbedor.guard.n1.outbox.OwnerRequestEdit>
                ).let { local ->
                    model.logbookDesk.localEdits = local
                    model.logbookDesk.publish()
                }

            13 -> // Drop a pending GPS notice and clear it from the status line if it is still shown there.
                model.gpsNotice?.let { notice ->
                    model.gpsNotice = null
                    model._state.update { state ->
                        if (state.statusMessage == notice) {
                            state.copy(statusMessage = null)
                        } else {
                            state
                        }
                    }
                }

            14 -> // The account's own queued incidents.
                (
                    value as List<com.ralbedor.guard.n1.outbox.LinkOutcomeItem>
                ).let { local ->
                    model.logbookDesk.queuedIncidents = local
                    // Incidents only update the desk and add no queue records.
                    model.logbookDesk.publish()
                }

            15 -> // Local parcel rows that are not confirmed yet, listed in the parcels queue.
                (
                    value as List<ParcelEventItem>
                ).also { local ->
                    model.parcelDesk.localEvents = local
                    // Published before the desk state is read, as in the other desk branches.
                    model.parcelDesk.publish()
                    val desk = model.parcelDesk.state.value
                    model._state.update { state ->
                        state.copy(parcel = desk).withRecords(
                            QueueKind.Parcels,
                            local.filterNot { it.syncState == "CONFIRMED" }.map { rec ->
                                val badge = if (rec.isCollect()) "Entrega ${rec.collectorName ?: ""}" else "Encomienda ${rec.carrier}"
                                QueuedRecord(
                                    primary = badge.trim(),
                                    time = ChileTime.parse(rec.capturedAt)?.let { ChileTime.hhmm(it) } ?: ChileTime.hhmm(rec.createdAtEpochMs),
                                    secondary = "Depto ${rec.unitLabel ?: "?"}",
                                    icon = R.drawable.ic_package_2,
                                    detectedAtMs = rec.createdAtEpochMs,
                                )
                            },
                        )
                    }
                }

            16 -> // Local resident request rows.
                (value as List<com.ralbedor.guard.n1.outbox.ResidentRequestEventItem>).also { local ->
                    model.residentDesk.localEvents = local
                    model.residentDesk.publish()
                    val desk = model.residentDesk.state.value
                    // Resident requests update only the resident desk state and add no queue
                    // records.
                    model._state.update { it.copy(residentRequest = desk) }
                }

            17 -> // Persist an open round with its route; forget a finished one. Store failures are ignored.
                (value as Pair<PatrolSession?, PatrolRoute?>).let { (session, route) ->
                    val account = model.accountId()
                    if (session != null) {
                        // A null session, or a state other than the four listed such as Closing,
                        // leaves stored data as it is.
                        when (session.state) {
                            PatrolSessionState.Active,
                            PatrolSessionState
                                .Paused,
                            -> {
                                // A failed save is swallowed and the branch goes on to the route.
                                runCatching { model.patrolStore.save(account, session) }
                                (
                                    route?.takeIf { it.id == session.routeId }
                                )?.let {
                                    runCatching {
                                        model.routeStore.save(account, it)
                                    }
                                }
                            }

                            PatrolSessionState.Completed,
                            PatrolSessionState
                                .Abandoned,
                            -> {
                                // Completed and Abandoned rounds are removed from storage for this
                                // account.
                                model.forgetRound(account)
                            }

                            else -> {}
                        }
                    }
                }

            18 -> emitString(value as String)
            19 ->
                when (value as ThreadSignal) {
                    // Connected marks the inbox live, reloads the post order only during an owned
                    // duty, then suspends the collector until handleConnected finishes on IO.
                    ThreadSignal.Connected -> {
                        model.inboxLive.value = true
                        if (model.ownedDuty() != null) model.loadCurrentPostOrder()
                        withContext(
                            Dispatchers.IO,
                        ) { model.handleConnected() }
                    }
                    // Dropped only clears the live flag; nothing is reloaded.
                    ThreadSignal.Dropped -> model.inboxLive.value = false
                    ThreadSignal.Dispatch -> model.refreshDispatches()
                    // A household signal reuses the same handler as a fresh connection.
                    ThreadSignal.Household ->
                        withContext(
                            Dispatchers.IO,
                        ) { model.handleConnected() }
                    // Post order reloads are skipped when no owned duty exists.
                    ThreadSignal.PostOrder -> if (model.ownedDuty() != null) model.loadCurrentPostOrder()
                    else -> Unit
                }

            else -> // The server ended this round: a round still closing settles to Completed.
                (value as String?).let { roundId ->
                    if (roundId != null) {
                        // A null round id is ignored; only a patrol with the same id in the
                        // Closing state changes, every other state is returned as is.
                        model._state.update { state ->
                            val patrol = state.patrol?.takeIf { it.id == roundId }
                            if (patrol != null) {
                                state.copy(
                                    patrol =
                                        if (patrol.state ==
                                            PatrolSessionState.Closing
                                        ) {
                                            patrol.copy(state = PatrolSessionState.Completed)
                                        } else {
                                            patrol
                                        },
                                )
                            } else {
                                state
                            }
                        }
                    }
                }
        }
    }

    /**
     * Applies a signed-in or signed-out profile by rebuilding the state in one assignment,
     * choosing the restored session by precedence, then restarting the work that depends on it.
     */
    private suspend fun emitProfile(profile: GuardProfile?) {
        // The disk read finishes before any state change, so every decision below works on one
        // snapshot.
        val disk = withContext(model.startupDiskDispatcher) { model.readStartupDisk(profile) }
        model._state.update { it.copy(gpsNotice = null) }
        // Remember the last signed-in account.
        profile?.accountId?.takeIf { it.isNotBlank() }?.let { model.lastAccountId = it }
        // lastAccountId is only set for non-null profiles, so on sign-out it still holds the
        // outgoing account.
        if (profile == null) {
            model.disarmSos()
            val outgoing = model.lastAccountId
            // Sign-out cleanup runs on IO and is not awaited.
            model.viewModelScope.launch(Dispatchers.IO) { model.onProfileSignedOut(outgoing) }
        }
        // Captured before the rebuild so the listed fields can carry over.
        val previous = model._state.value
        val pendingOut = disk.pendingOut
        val openDuty = disk.openDuty
        val savedIn = disk.savedIn
        // A saved clock-in of this account without an override request and without an open duty is restored unconfirmed.
        val unconfirmed =
            if (profile != null && openDuty == null && savedIn != null &&
                savedIn.accountId == profile.accountId && savedIn.overrideReason == null &&
                savedIn.clientEventId.isNotBlank() && savedIn.siteId.isNotBlank() && savedIn.shiftId.isNotBlank()
            ) {
                // Restored only when the saved clock-in has non-blank event, site and shift ids
                // and no open duty exists.
                DutySession.ClockInUnconfirmed(savedIn.clientEventId, savedIn.siteId, savedIn.shiftId)
            } else {
                null
            }
        // A saved override reason with a request id becomes Waiting, a reason without one becomes
        // Queued, and no reason gives null.
        val overrideAsk: OverrideAsk? =
            if (profile != null && savedIn != null && savedIn.accountId == profile.accountId) {
                savedIn.overrideReason?.let { reason ->
                    savedIn.overrideRequestId?.let { OverrideAsk.Waiting(it, reason, true) } ?: OverrideAsk.Queued(reason)
                }
            } else {
                null
            }
        // Precedence is pending clock-out, then open duty, then unconfirmed clock-in, then a saved
        // clock-in with an override ask; an open duty on site A with a saved clock-in on B
        // resolves to A.
        val siteId =
            pendingOut?.siteId
                ?: if (openDuty != null) {
                    openDuty.siteId
                } else {
                    unconfirmed?.siteId ?: if (savedIn != null && overrideAsk != null) savedIn.siteId else null
                }
        val savedShifts = disk.savedShifts
        val names = SessionSiteRules.namesOf(savedShifts?.shifts)
        val card =
            if (profile != null) {
                // A stored card that fails to decode yields null rather than an error.
                model.credentials.prefs.getString("credential_card", null)
                    ?.let { stored ->
                        runCatching {
                            val decoded = Json.decodeFromString(StoredCredentialCard.serializer(), stored)
                            val credential = decoded.credential
                            GuardCredentialCard(
                                GuardCredential(
                                    credential.id,
                                    credential.type,
                                    credential.number,
                                    credential.issuer,
                                    credential.issuedOn,
                                    credential.expiresOn,
                                    credential.revoked,
                                ),
                                decoded.fetchedAtMillis,
                                decoded.stale,
                            )
                        }.getOrNull()
                    }?.copy()
            } else {
                null
            }
        // A profile whose site list holds no usable id has no building to work in.
        val siteNotice =
            if (profile != null && profile.siteIds.all { it.isBlank() }) "Tu sesión no tiene edificio asignado" else null
        // Fields not named here take DutyUiState defaults, so only these survive a profile change,
        // and sign-out clears the per-account lists and counters.
        var state =
            DutyUiState(
                location = DutyLocationFeed.latest.value,
                siteNotice = siteNotice,
                queue = if (profile == null) QueueCounts.Empty else previous.queue.reduce(QueueChange.PatrolReset),
                queueUnread = if (profile != null) previous.queueUnread - QueueSource.StartupDisk else emptySet(),
                postOrderAckRecords = if (profile == null) emptyList() else previous.postOrderAckRecords,
                mediaOutboxAttention = if (profile == null) 0 else previous.mediaOutboxAttention,
                nfc = previous.nfc,
                guardName = profile?.displayName,
                credentialCard = card,
                site = profile?.let { SessionSiteRules.resolve(it.siteIds, savedShifts?.sites, siteId, names) },
                siteOptions = profile?.let { SessionSiteRules.options(it.siteIds, savedShifts?.sites, names) } ?: emptyList(),
                signedIn = profile != null,
                residentSosAlerts = if (profile == null) emptyList() else previous.residentSosAlerts,
                sosDetailsPending = if (profile == null) 0 else previous.sosDetailsPending,
                pendingTaskInstanceIds = if (profile == null) emptySet() else previous.pendingTaskInstanceIds,
                shiftsRead = if (profile != null) ShiftsRead.Loading else ShiftsRead.Server,
            )
        // A pending clock-out schedules an outbox flush so the clock-out can be sent.
        if (pendingOut != null) {
            OutboxFlushWorker.enqueue(model.getApplication<Application>(), model.apiBase)
        }
        // Only one branch applies, so with an open duty a saved override ask is not put on the
        // state.
        state =
            when {
                // A pending clock-out drops duty work and any site notice.
                pendingOut != null ->
                    state.withoutDutyWork().copy(
                        session = pendingOut,
                        sessionError = null,
                        statusMessage = "Salida sin confirmar. Ya no compartes tu ubicación.",
                        siteNotice = null,
                        siteNoticeBlocking = false,
                    )
                openDuty != null ->
                    state.copy(
                        session =
                            DutySession.Active(
                                "shift-" + openDuty.sessionId,
                                openDuty.siteId,
                                openDuty.sessionId,
                                DutyLocationService.runningNow,
                            ),
                        sessionError = null,
                        statusMessage = "Turno retomado en el teléfono. Aún sin confirmar.",
                    )
                unconfirmed != null ->
                    state.copy(
                        session = unconfirmed,
                        sessionError = null,
                        sending = false,
                        statusMessage = null,
                        siteNotice = null,
                        siteNoticeBlocking = false,
                    )
                overrideAsk != null -> state.copy(overrideAsk = overrideAsk)
                else -> state
            }
        // One assignment replaces the whole state instead of merging it.
        model._state.value = state
        // Start a fresh face-offer bracket for this identity.
        model.offeredRecord = null
        // The face offer and gate are reset for the new identity before any clock-in is posted.
        model.offeredFace = FacePayload.None
        model.faceGate = FaceGateState.Armed(disk.facePolicy)
        model.refreshFence(null)
        if (profile != null) {
            model.loadSessionSite(profile)
            model.loadCredentialCard(profile)
        }
        // Only a restored open duty counts as restored unconfirmed; a ClockInUnconfirmed session
        // does not.
        model.restoredUnconfirmed = openDuty != null
        if (openDuty != null) {
            model.loadCurrentPostOrder()
            model.refreshPorter()
            val resumed = disk.resumed
            // A resumed round is used only when both its duty session and site match the open
            // duty.
            if (resumed != null && resumed.dutySessionId == openDuty.sessionId && resumed.siteId == openDuty.siteId) {
                model.publishResumedRound(resumed, disk.resumedRoute)
                model.resumeLoadedRound(resumed, openDuty.sessionId, openDuty.siteId)
            }
            // A saved clock-in with an override reason is not posted here.
            savedIn?.takeIf { it.overrideReason == null }?.let { model.postEnterDuty(it) }
        }
        if (unconfirmed != null && savedIn != null) {
            // On this path the resumed round is published without the session and site check.
            disk.resumed?.let { model.publishResumedRound(it, disk.resumedRoute) }
            model.restoreHeldRound(savedIn.shiftId)
            model.postEnterDuty(savedIn)
        }
        if (overrideAsk is OverrideAsk.Waiting) {
            // The wait for the override answer is launched and not awaited.
            model.viewModelScope.launch { model.awaitOverrideAnswer() }
        }
        if (profile != null) model.refreshHeldUnsent()
        // The last known GPS status is replayed so the notice matches the new state.
        DutyLocationFeed.status.value?.let { model.onGpsFix(it) }
        // Set last, so observers see a profile only after all of the above.
        model.profileApplied.value = true
    }

    /**
     * Marks a queued report as confirmed once its id is neither abandoned nor still in the
     * incident outbox for this event.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun emitPair(pair: Pair<*, *>) {
        // A queued report whose id is not in the set and is gone from the incident outbox is confirmed,
        // with the photo its media rows resolve to.
        val eventId = pair.first as String
        val abandoned = pair.second as Set<String>
        for (kind in ReportKind.entries) {
            // Kinds whose send is not Queued, FailedRetrying or NeedsAttention are skipped.
            val id = reportId(SosStep.report(model._state.value, kind)) ?: continue
            if (id in abandoned) continue
            // An outbox read failure counts as still queued, so nothing is confirmed on error.
            val stillQueued = runCatching { model.incidentOutbox.contains(id, eventId) }.getOrDefault(true)
            if (stillQueued) continue
            // A failed media lookup confirms the report without a photo.
            val photo =
                runCatching { RutDots.photoOf(model.mediaOutbox.forOwner(eventId, id)) }
                    .getOrDefault(ReportPhoto.None)
            model._state.update { state ->
                val send =
                    SosStep.report(state, kind).let {
                        // The send is re-read inside update and replaced only if its id still
                        // matches, so a send changed since the check is kept.
                        if (reportId(it) == id) ReportSend.Confirmed(id, photo) else it
                    }
                // Only the first report kind's send is stored on the state.
                when (kind.ordinal) {
                    0 -> state.copy(photo = send)
                    1 -> state
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }

    /**
     * Returns the id only for sends still in flight or failing; a Confirmed send yields null and
     * is never confirmed again.
     */
    private fun reportId(send: ReportSend): String? =
        when (send) {
            is ReportSend.Queued -> send.id
            is ReportSend.FailedRetrying -> send.id
            is ReportSend.NeedsAttention -> send.id
            else -> null
        }

    private suspend fun emitString(siteId: String) {
        // The stored number is read off the main thread before the state update. A post order for
        // another site is ignored.
        val storedPhone = withContext(Dispatchers.IO) { model.loadStored(siteId) }
        model._state.update { state ->
            val fromOrder =
                state.postOrder?.takeIf { it.siteId == siteId }?.let {
                    CentralPhoneRules
                        .fromPostOrder(it.body)
                }
            // A phone parsed from a post order for this site wins; otherwise the stored number is
            // used.
            state.copy(postOrderPhone = fromOrder ?: storedPhone)
        }
    }
}
