package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.notices.NoticeStore
import com.ralbedor.guard.n1.outbox.PorterEventItem
import io.sentry.CombinedScopeView
import java.time.Instant
import java.time.ZoneId
import kotlin.Pair
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import okhttp3.ConnectionPool

/**
 * Gate screen state: records porter check-ins, settles door check-ins and entry undos.
 */
class PorteriaViewModel(
    private val store: CombinedScopeView,
    private val units: NoticeStore,
    private val accountId: () -> String,
    private val siteId: () -> String?,
    private val onFlushRequested: () -> Unit,
    private val nowEpochMs: () -> Long,
    private val nowIso: () -> String,
    private val newId: () -> String,
    private val zone: ZoneId = ZoneId.of("America/Santiago"),
    private val photos: ConnectionPool? = null,
) {
    private val _state = MutableStateFlow(PorteriaUiState())
    val state: StateFlow<PorteriaUiState> = _state.asStateFlow()

    /** Minutes since local midnight in [zone]. */
    fun clockedStayMinutes(): Int =
        java.time.Instant.ofEpochMilli(nowEpochMs()).atZone(zone).toLocalTime().let { it.hour * 60 + it.minute }

    /** Household directory for the site, or null until loaded. */
    private var householdSnapshot: HouseholdSnapshot? = null

    /** Authorized visits at the gate. */
    private var gateSnapshot: GateSnapshot = GateSnapshot(emptyList(), 0L)

    /** door_checkin id → event_id. */
    private val doorEventIds = mutableMapOf<String, String?>()

    /** Double-tap guard: only one save writes at a time. */
    private val saving = Mutex()
    /**
     * Last written draft and the epoch ms of its write; drafts are compared with ==.
     */
    private var lastSaved: Pair<PorterDraft, Long>? = null

    /** Local id of the most recently saved visit. */
    @Volatile
    var savedWordVisit: String? = null

    /** Reloads the directory snapshots and the store-backed lists. */
    suspend fun hydrate() {
        val accountKey = accountId()
        // Without a site the snapshots and lists keep their previous values.
        val siteKey = siteId() ?: return
        householdSnapshot = HouseholdSnapshot.load(accountKey, siteKey)
        gateSnapshot = GateSnapshot.load(accountKey, siteKey, "gate:${accountKey}:${siteKey}", nowEpochMs())
        val today = today()
        val overnight = store.overnightToday(accountKey, siteId(), today)
        val door = store.doorQueue(accountKey, siteId())

        _state.value = _state.value.copy(overnight = overnight, door = door)
    }

    /** Occupants of a unit from the household snapshot. */
    fun occupantsFor(unitId: String): List<HouseholdOccupant> =
        householdSnapshot?.nodeFor(unitId)?.occupants ?: emptyList()

    suspend fun save(draft: PorterDraft, bypassHit: BlockedHit? = null, kind: String?, undoOffered: Boolean): Boolean {
        val accountKey = accountId()
        val siteKey = siteId()
        // Without an account or site nothing is written and the screen shows an error.
        if (accountKey.isBlank() || siteKey.isNullOrBlank()) {
            _state.update {
                it.copy(
                    error = "Debes estar en servicio para registrar visitas",
                )
            }
            return false
        }

        // Board units from the current state; this local hides the constructor's units.
        val units = _state.value.units
        val householdUnit = householdSnapshot?.units?.firstOrNull { it.unitId == draft.unitId }

        // An admitted visit confirms its invitation only if the unit and the document agree.
        val confirmedVisitId = draft.invitationId
            ?.takeIf {
                // Only admitted visits confirm an invitation; other outcomes and person types
                // leave it null.
                draft.outcome == PorterOutcome.Admitted &&
                    draft.personType == PersonType.Visit
            }
            ?.let { invitationId ->
                gateSnapshot.authorized.firstOrNull { a ->
                    val visitDoc = a.docNumber
                    // With no document on the authorization, a matching id and unit are enough.
                    // With no document type on it, any draft type may match.
                    a.id == invitationId &&
                        a.unitId == draft.unitId &&
                        (visitDoc == null || (
                            (a.docType == null || a.docType == draft.docType) &&
                                AuthorizedVisits.comparableDoc(visitDoc) == AuthorizedVisits.comparableDoc(
                                    if (draft.docType == DocType.Rut) {
                                        // RUT numbers go through Rut.parse before comparing. When
                                        // parsing fails (null), the trimmed raw text is compared
                                        // instead.
                                        Rut.parse(draft.docNumber) ?: draft.docNumber.trim()
                                    } else {
                                        draft.docNumber.trim()
                                    }
                                )
                            ))
                }?.id
            }

        val visitId = newId()
        val eventId = newId()
        // This normalization matches the one used for the invitation check, so the stored number
        // is the value that was compared.
        val docNumber = if (draft.docType == DocType.Rut) {
            Rut.parse(draft.docNumber) ?: draft.docNumber.trim()
        } else {
            draft.docNumber.trim()
        }
        // Keep the unit id only if it is on this board or in the household directory.
        val unitId = draft.unitId?.takeIf { id -> units.any { it.id == id } || householdUnit != null }
        val unitLabel = draft.unitId?.let { id -> units.firstOrNull { it.id == id }?.label }
            ?: householdUnit?.unitLabel
        val event = PorterEventItem(
            visitLocalId = visitId,
            accountId = accountKey,
            siteId = siteKey,
            eventType = "check_in",
            eventLocalId = eventId,
            personType = draft.personType.wire,
            docType = draft.docType.wire,
            docNumber = docNumber,
            name = draft.name.trim(),
            unitId = unitId,
            unitLabel = unitLabel,
            blockedEntryId = bypassHit?.entry?.id,
            bypassKind = kind,
            clientCreatedAt = nowIso(),
            createdAtEpochMs = nowEpochMs(),
            plate = EntryGaps.normalizedPlate(draft.plate),
            outcome = draft.outcome.wire,
            rejectReason = draft.rejectReason?.trim()?.takeIf { draft.outcome == PorterOutcome.Rejected },
            confirmedFromVisitId = confirmedVisitId,
            accessPointId = _state.value.chosenAccessPointId,
            kind = draft.kind.wire,
            company = draft.company?.trim()?.takeIf { it.isNotEmpty() },
            authorizedBy = draft.authorizedBy?.trim()?.takeIf { it.isNotEmpty() },
            authorizedUnitId = draft.authorizedUnitId,
            authorizedResidentId = draft.authorizedResidentId,
            authorizedMethod = draft.authorizedMethod?.wire,
            destinationArea = draft.destinationArea?.wire,
            note = draft.note?.trim()?.takeIf { it.isNotEmpty() },
            stayMinutes = if (draft.outcome == PorterOutcome.Admitted) draft.stay?.stayMinutes else null,
            stayAllDay = draft.stay?.stayAllDay == true && draft.outcome == PorterOutcome.Admitted,
            parkingSpace = if (draft.outcome == PorterOutcome.Admitted &&
                EntryGaps.normalizedPlate(draft.plate) != null
            ) draft.parkingSpace else null,
        )
        // A second tap while the first write is still in flight is dropped.
        if (!saving.tryLock()) return false
        try {
            // The same draft saved again within 3 s counts as a double tap.
            lastSaved?.let { (prev, at) ->
                if (prev == draft && nowEpochMs() - at < 3_000) {
                    // The early return skips the unlock after the try block, so the lock has to be
                    // released here or every later save would be refused.
                    saving.unlock()
                    return false
                }
            }

            val photo = draft.photo
            if (photo != null) {
                // The photo is queued before the event insert. With no photos pool it is not sent.
                photos?.queue(photo, visitId, siteKey, accountKey)
            }
            store.insertIgnore(event)
            // The 3 s window starts after the write. Saved at 10_000 ms, the same draft at 12_500
            // ms is dropped (2_500 < 3_000), but at 13_000 ms it is saved again.
            lastSaved = draft to nowEpochMs()
            val offer = if (undoOffered) {
                EntryUndo.Offered(
                    event.visitLocalId,
                    listOfNotNull(
                        event.unitLabel?.let { UnitName.of(it, "Depto") },
                        event.name.takeUnless { it.isBlank() },
                    ).joinToString(" · "),
                    event.createdAtEpochMs,
                    false,
                    EntryGaps.of(event.docType, event.docNumber),
                )
            } else null
            // Set on every successful save, whether or not undo is offered.
            savedWordVisit = event.visitLocalId
            _state.update { current ->
                current.copy(
                    undo = offer,
                    error = null,
                    message = if (draft.outcome == PorterOutcome.Rejected) {
                        "Rechazo guardado en el teléfono"
                    } else {
                        "Entrada guardada en el teléfono"
                    },
                    entriesSaved = current.entriesSaved + 1,
                )
            }
        } catch (e: Throwable) {
            // The lock is released before rethrowing, so a failed write does not block all later
            // saves.
            saving.unlock()
            throw e
        }
        saving.unlock()
        // The directory and lists reload outside the lock, so a second save can start while this
        // refresh runs.
        hydrate()
        // A flush is asked for only after a write; refused or double-tap saves return false before
        // this point.
        onFlushRequested()
        return true
    }

    fun settle(door: DoorCheckin, decision: DoorDecision) {
        when (decision) {
            is DoorDecision.Done, is DoorDecision.Gone -> {
                // A settled check-in drops its event id and leaves the list. Failed keeps both and
                // only shows the error.
                doorEventIds.remove(door.id)
                _state.update { current ->
                    current.copy(
                        door = current.door.filterNot { it.id == door.id },
                        doorMessage = decision.message,
                        doorError = null,
                    )
                }
            }
            is DoorDecision.Failed -> _state.update { it.copy(doorError = decision.message) }
        }
    }

    /** Marks the offered undo as done if it is still the current one. */
    fun settleUndo(offered: EntryUndo.Offered, undone: EntryUndo.Undone) {
        _state.update { current ->
            val undo = current.undo
            // If a later save has replaced the offer, the late undo result is ignored.
            if (undo != null && EntryGaps.getOffer(undo) == offered) {
                current.copy(undo = undone)
            } else current
        }
    }

    /** Today's date in [zone], as an ISO yyyy-MM-dd string. */
    fun today(): String =
        Instant.ofEpochMilli(nowEpochMs()).atZone(zone).toLocalDate().toString()
}
