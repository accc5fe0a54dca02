package com.ralbedor.guard.n1.porter

import androidx.emoji2.text.MetadataRepo
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.CheckinAcceptRequest
import com.ralbedor.guard.n1.notices.NoticeStore
import com.ralbedor.guard.n1.time.ChileTime
import io.sentry.CombinedScopeView
import io.sentry.DiagnosticLogger
import io.sentry.JsonObjectSerializer
import io.sentry.JsonObjectWriter
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import okhttp3.ConnectionPool

class PorteriaViewModel(
    private val store: CombinedScopeView,
    private val units: NoticeStore,
    private val blocked: DiagnosticLogger,
    private val api: JsonObjectSerializer,
    private val accountId: () -> String?,
    private val siteId: () -> String?,
    /** The site of the active duty, or null when off duty. */
    private val dutySiteId: () -> String?,
    private val onFlushRequested: () -> Unit,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
    private val nowIso: () -> String = { Instant.ofEpochMilli(nowEpochMs()).toString() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val gate: JsonObjectWriter?,
    private val household: CombinedScopeView?,
    private val zone: ZoneId = ChileTime.ZONE,
    repo: MetadataRepo,
    private val photos: ConnectionPool,
) {

    private val _state = MutableStateFlow(PorteriaUiState())
    val state: StateFlow<PorteriaUiState> = _state.asStateFlow()

    private var serverOpen: Result<List<GateEvent>> = Result.success(emptyList())
    private var confirmedBeforeRead: Set<String>? = emptySet()
    private var localEvents: List<GateEvent> = emptyList()
    private var todayOffline = false
    private var openVisitsTrusted = false
    private var trustedSiteId: String? = null
    private var openOffline = false
    private var serverOpenAt: String? = null
    private var blockedList: BlockedListSnapshot? = null
    private var history: GateHistory? = null
    private var householdSnapshot: HouseholdSnapshot? = null
    private var lastResidentEntry: Pair<String, Long>? = null
    private var lastSaved: Pair<String, Long>? = null
    private var lastScan: PassScanId? = null
    @Volatile private var savedWordVisit: String? = null
    @Volatile private var undoingVisit: String? = null
    private var visitorParking = 0

    private val blockedLock = Mutex()
    private val saving = Mutex()
    /** The known-visitor book; it shares [blockedLock]. */
    private val book = KnownVisitorBook(repo, api, store, accountId, dutySiteId, nowEpochMs, blockedLock)

    private var gateSnapshot = GateSnapshot()

    /** Request generation counters. */
    private val historyRequest = AtomicLong()
    private val passRequest = AtomicLong()
    /** One event id per door checkin, reused when the same checkin is retried. */
    private val doorEventIds = LinkedHashMap<String, String>()
    // 10,000 ms is 10 seconds.
    private val residentTapWindowMs = 10_000L

    companion object {
        /** A save counts as done when the server answers 409 with
         *  [marker] in its message. */
        internal fun doneWhen(
            result: ApiResult<Unit>,
            marker: String,
        ): ApiResult<Unit> =
            if (result is ApiResult.Err && result.status == 409 && result.message.contains(marker)) {
                // Lets a replayed save whose first attempt already landed count as success instead
                // of an error.
                ApiResult.Ok(Unit)
            } else {
                result
            }

        /** Maps a refused undo to its verdict. Only a transient failure
         *  (5xx, 408, 429 or no status) keeps the offered undo. */
        @Suppress("MaxLineLength")
        internal fun undoRefusal(
            err: ApiResult.Err,
            offered: EntryUndo.Offered,
        ): EntryUndo.Refused =
            if (err.status in 0..499 && err.status != 408 && err.status != 429) {
                when {
                    "undo_window_closed" in err.message ->
                        EntryUndo.Refused("Pasó el minuto", null)
                    "already_voided" in err.message ->
                        EntryUndo.Refused("Ya anulada", null)
                    else -> EntryUndo.Refused("No deshecha", null)
                }
            } else {
                EntryUndo.Refused("Sin conexión", offered)
            }
    }

    /** Accepts a pending door checkin. Returns whether the entry was
     *  confirmed. */
    @Suppress("ReturnCount") // each gate is a distinct refusal to open
    suspend fun acceptDoor(checkinId: String, draft: PorterDraft): Boolean {
        // A checkin no longer in the door list is refused silently, with no error shown.
        val checkin = _state.value.door.firstOrNull { it.id == checkinId } ?: return false
        if (dutySiteId() == null) {
            _state.update { it.copy(doorNotice = null, doorError = "Debes estar en servicio para registrar visitas") }
            return false
        }
        val pickUnit = "Elige el departamento de la lista"
        val unitId = draft.unitId
        // Validated as an admission because accepting a door checkin always admits the visitor.
        val error = EntryGaps.validate(draft.copy(outcome = PorterOutcome.Admitted))
            ?: if (_state.value.units.any { unit -> unit.id == unitId }) null else pickUnit
        if (error != null) {
            _state.update { it.copy(doorNotice = null, doorError = error) }
            return false
        }
        // A null list means no blocked entries are loaded, so nothing matches.
        if (BlockedMatcher.match(
                blockedList?.entries ?: emptyList(),
                draft.docType,
                draft.docNumber,
                null,
                Instant.parse(nowIso()),
            ) != null
        ) {
            _state.update {
                it.copy(
                    doorNotice = null,
                    doorError = "Esta persona está en la lista de bloqueados. Rechaza la solicitud, o regístrala a mano con el motivo.",
                )
            }
            return false
        }
        val name = draft.name.trim()
        // Reusing the id stored for this checkin lets a retry after a failed or lost reply carry
        // the same event id as the first attempt.
        val eventId = doorEventIds.getOrPut(checkinId) { newId() }
        // The unit check above rejects any id not in the loaded unit list, so reaching here means
        // unitId matched a listed unit.
        val acceptedUnitId = unitId!!
        val wire = draft.docType.wire
        // A RUT is sent in its parsed form when it parses.
        val docNumber = when (draft.docType) {
            // Falls back to the trimmed text when the RUT does not parse, and lets the server
            // judge it.
            DocType.Rut -> Rut.parse(draft.docNumber) ?: draft.docNumber.trim()
            DocType.Passport -> draft.docNumber.trim()
        }
        val request = CheckinAcceptRequest(eventId, acceptedUnitId, wire, docNumber, name, nowIso())
        _state.update { it.copy(doorBusy = it.doorBusy + checkinId, doorNotice = null, doorError = null) }
        val result = try {
            api.acceptDoorCheckin(checkinId, request)
        } finally {
            // Clears the busy mark even when the call throws, so the door row never stays stuck as
            // busy.
            _state.update { it.copy(doorBusy = it.doorBusy - checkinId) }
        }
        // The label comes from the unit list as it stands after the call.
        val unitLabel = _state.value.units.firstOrNull { it.id == acceptedUnitId }?.label
        val decision: DoorDecision = when (result) {
            is ApiResult.Ok ->
                DoorDecision.Done("Entrada confirmada: " + name + (unitLabel?.let { " · $it" } ?: ""))
            is ApiResult.Err ->
                DoorCheckins.gone(result, name) ?: DoorDecision.Failed(
                    when {
                        // Reuses the pick-a-unit wording, since the server rejected the chosen
                        // unit.
                        result.status == 400 && "unit_not_found" in result.message -> pickUnit
                        result.status == 400 && "invalid_rut" in result.message -> "El RUT no es válido"
                        result.status == 400 -> "Revisa nombre, documento y departamento."
                        result.status == 401 || result.status == 403 ->
                            "Tu turno ya no permite atender la puerta. Revisa que sigas en servicio."
                        else -> "Sin conexión. Reintenta o regístrala a mano."
                    },
                )
        }
        settle(checkin, decision)
        if (result is ApiResult.Ok) {
            // Only an accepted entry changes the open visits, so only that triggers a refresh.
            refreshOpen()
        }
        return decision is DoorDecision.Done
    }
}
