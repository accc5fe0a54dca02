/*
 * Keeps the porter screen's state for the active site as one PorteriaUiState flow, built from the
 * local outbox of porter events, server reads and on-disk caches (units, blocked list, gate
 * snapshot, household roster, known-visitor book). A user action either enqueues an outbox event
 * and then calls hydrate and onFlushRequested, or posts straight to the API and then re-reads open
 * visits and the gate. Each refresh stores its result in a cache and a mutable field, then calls
 * publish, which rebuilds the visible lists from those fields. Answers that arrive after the site,
 * duty site, account or scan changed are dropped.
 */
package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.AccessPointsResponse
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.BlockedListReply
import com.ralbedor.guard.n1.api.BlockedListResponse
import com.ralbedor.guard.n1.api.CheckinAcceptRequest
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.HouseholdRosterReply
import com.ralbedor.guard.n1.api.HouseholdRosterResponse
import com.ralbedor.guard.n1.api.PorterEntryDto
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.SiteVisitInvitationsResponse
import com.ralbedor.guard.n1.api.UnitCreateRequest
import com.ralbedor.guard.n1.api.UnitCreateResponse
import com.ralbedor.guard.n1.api.VisitInvitationAdmitRequest
import com.ralbedor.guard.n1.api.VisitInvitationAdmitted
import com.ralbedor.guard.n1.api.VisitorCheckinsResponse
import com.ralbedor.guard.n1.api.VisitsResponse
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.notices.NoticeStore
import com.ralbedor.guard.n1.outbox.PorterEventEntity
import com.ralbedor.guard.n1.outbox.PorterEventItem
import com.ralbedor.guard.n1.outbox.PorterEventOutboxRepository
import com.ralbedor.guard.n1.time.ChileTime
import java.io.File
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * undoOffered refuses an offer older than this many milliseconds with "Pasó el minuto". For
 * example, an offer made at 1 000 000 ms and tried at 1 060 001 ms is 60 001 ms old, so it is
 * refused without any server call.
 */
internal const val UNDO_WINDOW_MS = 60_000L

/**
 * The Portería working day.
 *
 * Holds the porter's picture of their site: the local events, the cached
 * notices, the **blocked list**, the gate snapshot and the household roster.
 * A site rotation drops the trusted server-open visits.
 */
@Suppress("TooManyFunctions")
internal class PorteriaViewModel(
    val store: PorterEventOutboxRepository,
    val units: NoticeStore,
    val blocked: BlockedListStore,
    val api: () -> GuardApiClient,
    val accountId: () -> String,
    val siteId: () -> String?,
    /** The site of the active duty, or null when off duty. Passes are admitted only there. */
    val dutySiteId: () -> String?,
    /** Asks for the event queue to be pushed. */
    val onFlushRequested: () -> Unit,
    val gate: GateController,
    val household: HouseholdStore,
    repo: PorterBookStore,
    val photos: PorterPhotos? = null,
    val nowEpochMs: () -> Long = { System.currentTimeMillis() },
    val nowIso: () -> String = { Instant.ofEpochMilli(nowEpochMs()).toString() },
    val newId: () -> String = { UUID.randomUUID().toString() },
    val zone: ZoneId = ChileTime.ZONE,
) {

    // Every method writes through update on this flow. publish copies the previous state and
    // replaces only the fields it derives, so pass, undo, undoing, door and the form messages
    // survive a publish untouched.
    val _state = MutableStateFlow(PorteriaUiState())
    val state: StateFlow<PorteriaUiState> = _state.asStateFlow()

    /** Latest server view of the open visits, for re-reducing on reconcile without re-fetching. */
    var serverOpen: List<PorterServerVisit> = emptyList()
    /** Visits that were already confirmed before the last server read. */
    var confirmedBeforeRead: Set<String> = emptySet()
    /** The local outbox events of this account and site. */
    var localEvents: List<PorterEventItem> = emptyList()
    // Set true by refreshRecent after any failed read and false after a successful one; publish
    // copies it into the state as todayOffline.
    var todayOffline = false
    /** Whether [serverOpen] holds an authorized read, and for which site. */
    var openVisitsTrusted = false
    // The site serverOpen was read for. hydrate drops the trust when siteId() no longer equals it,
    // and liveOpen returns the read only while it matches the current site.
    var trustedSiteId: String? = null
    // True after any failed refreshOpen, false after a successful one or a site rotation in
    // hydrate; publish shows it as insideOffline.
    var openOffline = false
    /** Server time [serverOpen] reflects. */
    var serverOpenAt: String? = null
    // Snapshot for the duty site, or null when off duty, never fetched, or purged after a 401/403.
    // acceptDoor matches documents against it, and publish shows its active entries and size.
    var blockedList: BlockedListSnapshot? = null
    // publish rebuilds each of its read lists into rows merged with local events. forgetGateLists
    // sets it to null and bumps historyRequest at the same time.
    var history: GateHistory<List<PorterServerVisit>>? = null
    /** Latest household-roster snapshot for the duty site. */
    var householdSnapshot: HouseholdSnapshot? = null
    var lastResidentEntry: Pair<String, Long>? = null
    // The last draft saved and the epoch ms of that save. save returns false for an equal draft
    // less than 3 000 ms later, so a double tap does not create two entries.
    var lastSaved: Pair<PorterDraft, Long>? = null
    // The last pass scan attempt. admitPass reuses its clientEventId when the same payload is
    // scanned again at the same site while still unanswered or within 10 seconds.
    var lastScan: PassScanId? = null
    /** Local id of the most recently saved visit. */
    @Volatile var savedWordVisit: String? = null
    /** Visit whose entry is being voided on the server; [undoEntry] clears it when done. */
    @Volatile var undoingVisit: String? = null
    // Visitor parking count from the last successful refreshOpen. publish shows it only while
    // trustedSiteId equals the current site and shows 0 otherwise.
    var visitorParking = 0

    /** Serializes the blocked-list and household refreshes against a duty-site change. */
    val blockedLock = Mutex()
    /** Double-tap guard: only one save writes at a time. */
    val saving = Mutex()
    /** The known-visitor book; it shares [blockedLock]. */
    val book = KnownVisitorBook(repo, api, store, accountId, dutySiteId, nowEpochMs, blockedLock)

    /** The gate snapshot last read for the site. */
    var gateSnapshot = GateSnapshot()

    /** Request generation counters. */
    val historyRequest = AtomicLong()
    // admitPass increments this on entry and compares it after the network call. A later scan
    // raises the counter, so the earlier answer is not written into the state.
    val passRequest = AtomicLong()
    /** One event id per door checkin, reused when the same checkin is retried. */
    val doorEventIds = LinkedHashMap<String, String>()
    val residentTapWindowMs = 10_000L

    // Pure result mappers shared by undo and undoExit.
    companion object {
        /** A save counts as done when the server answers 409 with
         *  [marker] in its message. */
        internal fun doneWhen(
            result: ApiResult<Unit>,
            marker: String,
        ): ApiResult<Unit> =
            if (result is ApiResult.Err && result.status == 409 && result.message.contains(marker)) {
                // For example, Err(409, "already_voided: …") with marker "already_voided" becomes
                // Ok, so undo treats a visit the server had already voided as undone.
                ApiResult.Ok(Unit)
            } else {
                // Any other result passes through unchanged, including a 409 whose message lacks
                // the marker.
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
                // Status 0 through 499, except 408 and 429, counts as a final answer. The verdict
                // carries no retry, so undoOffered has nothing to resend. For example, a 410 whose
                // message contains "undo_window_closed" gives "Pasó el minuto".
                when {
                    "undo_window_closed" in err.message ->
                        EntryUndo.Refused("Pasó el minuto", null)
                    "already_voided" in err.message ->
                        EntryUndo.Refused("Ya anulada", null)
                    else -> EntryUndo.Refused("No deshecha", null)
                }
            } else {
                // Negative statuses fall outside 0..499, so network failures land here together
                // with 408, 429 and 5xx. The offer is kept as retry, which undoOffered picks up
                // from Refused.retry.
                EntryUndo.Refused("Sin conexión", offered)
            }
    }

    /** Accepts a pending door checkin. Returns whether the entry was
     *  confirmed. */
    @Suppress("ReturnCount") // each gate is a distinct refusal to open
    suspend fun acceptDoor(checkinId: String, draft: PorterDraft): Boolean {
        // An id no longer in the door list is refused quietly: no error is shown.
        val checkin = _state.value.door.firstOrNull { it.id == checkinId } ?: return false
        // Checked before validation, so an off-duty porter sees the duty message rather than a
        // form error.
        if (dutySiteId() == null) {
            _state.update { it.copy(doorNotice = null, doorError = "Debes estar en servicio para registrar visitas") }
            return false
        }
        // Shown both when the chosen unit is not in the loaded list and when the server answers
        // 400 unit_not_found.
        val pickUnit = "Elige el departamento de la lista"
        val unitId = draft.unitId
        // The draft is validated as if admitted. The unit check runs only when validation passes,
        // and it also catches a null unitId, because no listed unit has a null id.
        val error = EntryGaps.validate(draft.copy(outcome = PorterOutcome.Admitted))
            ?: if (_state.value.units.any { unit -> unit.id == unitId }) null else pickUnit
        if (error != null) {
            _state.update { it.copy(doorNotice = null, doorError = error) }
            return false
        }
        // With no blocked list loaded the matcher gets an empty list and finds nothing. The
        // current instant is passed so the matcher can weigh entry expiry.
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
        // Trimmed once and used both in the request and in the confirmation notice.
        val name = draft.name.trim()
        // A retry of the same checkin sends the same event id. settle removes the id only on Done
        // or Gone, so a Failed attempt keeps it for the next tap.
        val eventId = doorEventIds.getOrPut(checkinId) { newId() }
        // Non-null here because the unit check above returned early for a null unitId.
        val acceptedUnitId = unitId!!
        val wire = draft.docType.wire
        // A RUT is sent in its parsed form when it parses.
        val docNumber = when (draft.docType) {
            DocType.Rut -> Rut.parse(draft.docNumber) ?: draft.docNumber.trim()
            DocType.Foreign -> draft.docNumber.trim()
        }
        val request = CheckinAcceptRequest(eventId, acceptedUnitId, wire, docNumber, name, nowIso())
        // Marks the checkin busy for the UI. The finally removes the mark even when the call
        // throws or is cancelled.
        _state.update { it.copy(doorBusy = it.doorBusy + checkinId, doorNotice = null, doorError = null) }
        val result = try {
            api().acceptDoorCheckin(checkinId, request)
        } finally {
            _state.update { it.copy(doorBusy = it.doorBusy - checkinId) }
        }
        // Looked up after the call only to label the confirmation; a unit missing from the list
        // leaves the label off.
        val unitLabel = _state.value.units.firstOrNull { it.id == acceptedUnitId }?.label
        // DoorCheckins.gone gets the error first, presumably for checkins the server no longer
        // holds. Anything it returns null for becomes Failed with a message chosen by status.
        val decision: DoorDecision = when (result) {
            is ApiResult.Ok ->
                DoorDecision.Done("Entrada confirmada: " + name + (unitLabel?.let { " · $it" } ?: ""))
            is ApiResult.Err ->
                DoorCheckins.gone(result, name) ?: DoorDecision.Failed(
                    when {
                        // The specific 400 messages are tested before the generic 400, so their
                        // order matters: a 400 containing invalid_rut shows "El RUT no es válido".
                        result.status == 400 && "unit_not_found" in result.message -> pickUnit
                        result.status == 400 && "invalid_rut" in result.message -> "El RUT no es válido"
                        result.status == 400 -> "Revisa nombre, documento y departamento."
                        // 401 and 403 both point the porter to their duty state. Every other
                        // status, including network failures and 5xx, is reported as no
                        // connection.
                        result.status == 401 || result.status == 403 ->
                            "Tu turno ya no permite atender la puerta. Revisa que sigas en servicio."
                        else -> "Sin conexión. Reintenta o regístrala a mano."
                    },
                )
        }
        // Done removes the checkin and shows the notice; Failed keeps it listed with the error.
        settle(checkin, decision)
        // Only an accepted checkin changes the open visits, so only then is the server read again.
        if (result is ApiResult.Ok) {
            refreshOpen()
        }
        // True only for Done. A Gone decision also clears the checkin but returns false.
        return decision is DoorDecision.Done
    }

    // Admits a visit invitation from a scanned QR at the duty site. It validates the site,
    // extracts the code, picks or reuses an event id, posts the admit request, maps the answer to
    // a PassScan, and applies it only if this scan is still the current one.
    suspend fun admitPass(raw: String) {
        // Taken before any check, so even a refused scan supersedes an earlier one still waiting
        // on the network.
        val myReq = passRequest.incrementAndGet()
        val site = dutySiteId()
        // Passes are admitted only when the active site is the duty site; otherwise the scan is
        // refused as NotOnDuty.
        if (site == null || site != siteId()) {
            _state.update { it.copy(pass = PassScan.Refused(PassRefusal.NotOnDuty)) }
            return
        }
        // Parsear el QR de pase: el primer formato que calce completo entrega el código.
        val match = arrayOf(InvitationQr.PAYLOAD, InvitationQr.BARE, InvitationQr.PAGE_LINK)
            .firstNotNullOfOrNull { it.matchEntire(raw) }
        // Group 1 of the first pattern that matches the whole input. None matching leaves code
        // null and the scan is refused as InvalidQr.
        val code = match?.groupValues?.get(1)
        // The payload is rebuilt from the code alone, so all three accepted QR forms send the same
        // payload for the same code.
        val payload = code?.let { "scg-inv:v1:$it" }
        if (payload == null) {
            _state.update { it.copy(pass = PassScan.Refused(PassRefusal.InvalidQr)) }
            return
        }
        // Captured before the call for the staleness check at the end.
        val account = accountId()
        // Reusamos el MISMO event id mientras sea un re-envío del mismo intento (mismo QR+sede, sin
        // respuesta o dentro de 10 s), para no registrar un DOBLE INGRESO.
        val now = nowEpochMs()
        // Example: a prior attempt at 100 000 ms with the same payload and site, already answered,
        // scanned again at 105 000 ms is 5 000 ms old, so its id is reused; at 112 000 ms a new id
        // is made unless the prior one is still unanswered.
        val eventId = lastScan
            ?.takeIf { prior ->
                prior.qr == payload && prior.site == site &&
                    (prior.unanswered || (now - prior.atEpochMs) < 10_000L)
            }
            ?: PassScanId(payload, site, newId(), now, unanswered = true)
        // Recordamos el id APENAS lo emitimos ⇒ "sin respuesta" ante CUALQUIER caída post-generación.
        lastScan = eventId.copy(atEpochMs = now, unanswered = true)
        _state.update { it.copy(pass = PassScan.Checking) }
        // El acceso elegido en el modal viaja con el pedido.
        val accessPointId = _state.value.chosenAccessPointId
        val request = VisitInvitationAdmitRequest(payload, eventId.clientEventId, accessPointId)
        val client: GuardApiClient = api()
        val path = "/v1/sites/$site/visit-invitations/admit"
        val json = client.json
        val requestJson = json.encodeToString(VisitInvitationAdmitRequest.serializer(), request)
        val okCodes = setOf(200, 201)
        val accessToken = client.accessToken
        // A blank token refuses locally as 401 without touching the network.
        val admin: ApiResult<VisitInvitationAdmitted> = if (accessToken.isBlank()) {
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            val builder = Request.Builder()
            builder.url(client.root + path)
            client.applyAuth(builder)
            builder.header("Content-Type", "application/json")
            val httpRequest = builder.post(requestJson.toRequestBody(client.media)).build()
            try {
                // execute runs synchronously on the caller's thread; use closes the response on
                // every path.
                client.client.newCall(httpRequest).execute().use { response ->
                    val status = response.code
                    val text = response.body?.string() ?: ""
                    // Only 200 and 201 decode as success; any other status, even another 2xx,
                    // becomes an Err.
                    if (status !in okCodes) {
                        val error = runCatching { json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                        val message = GuardApiClient.errorMessage(error, text, status)
                        // The session callback fires on 401 only. The token check is always true
                        // here, because a blank token never reaches this branch.
                        if (status == 401 && !accessToken.isBlank()) {
                            client.onUnauthorized()
                        }
                        val reason = if (status == 401 || status == 403) {
                            "unauthorized/forbidden (fail closed): $message"
                        } else {
                            message
                        }
                        // The Err keeps the status, the shown reason, Retry-After in seconds, and
                        // the body's error code and attemptsLeft when the body parsed.
                        ApiResult.Err(
                            response.code,
                            reason,
                            RetryAfter.seconds(response.header("Retry-After")),
                            error?.error,
                            error?.attemptsLeft,
                        )
                    } else {
                        // A body that fails to decode throws inside the try and ends as a
                        // network-style error below.
                        ApiResult.Ok(json.decodeFromString(VisitInvitationAdmitted.serializer(), text))
                    }
                }
            } catch (e: Exception) {
                // Every exception, I/O or decoding, is turned into an error result by
                // asNetworkErr; its status then goes through the Offline test below.
                asNetworkErr(e)
            }
        }
        // Only a success builds an Entered result with the name, unit and a formatted document.
        val scan = if (admin is ApiResult.Ok) {
            val a = admin.value
            PassScan.Entered(
                name = a.visitorName,
                unitLabel = a.unitLabel,
                document = a.document?.let { d ->
                    val doc = DocType.fromWire(d.docType)
                    // Only Foreign shows the raw number; any other type, including one fromWire
                    // does not recognize, goes through Rut.format.
                    if (doc == DocType.Foreign) "Doc. ${d.docNumber}" else "RUT ${Rut.format(d.docNumber)}"
                },
            )
        } else {
            // The cast holds because an ApiResult that is not Ok is the Err branch.
            val code = (admin as ApiResult.Err).status
            // Examples: 503 or a negative status gives Offline; 404 with no recognized text gives
            // Unknown; 400 with no recognized text gives InvalidQr.
            val refusal =
                if (code < 0 || code >= 500 || code in setOf(408, 429)) {
                    // Sin respuesta definitiva del servidor (red, 5xx, 408/429) → Offline.
                    PassRefusal.Offline
                } else {
                    // 4xx definitivo: se afina por mensaje; sin coincidencia, 404 → Unknown, si no InvalidQr.
                    PassRefusal.fromText(admin.message) ?: if (code == 404) PassRefusal.Unknown else PassRefusal.InvalidQr
                }
            PassScan.Refused(refusal)
        }
        // Con respuesta definitiva (no Offline) el intento deja de estar "sin respuesta".
        if (scan != PassScan.Refused(PassRefusal.Offline) && lastScan?.clientEventId == eventId.clientEventId) {
            lastScan = lastScan?.copy(unanswered = false)
        }
        // La respuesta cruzó una llamada de red: si ya no es el MISMO escaneo (otro escaneo, cuenta o
        // sede) NO se aplica a la vista actual.
        if (myReq != passRequest.get() || site != siteId() || account != accountId()) return
        _state.update { it.copy(pass = scan) }
        // A successful admission changes both who is inside and the invitation list, so both are
        // read again.
        if (admin is ApiResult.Ok) { refreshOpen(); refreshGate() }
    }

    // Queues a check_out event for a visit found by visitKey among the local events and the open
    // visits, offers an exit undo, then pushes the queue. It returns false when off duty, when
    // nothing matches, or when the visit is busy with an undo.
    suspend fun checkout(visitKey: String): Boolean {
        // Sin cuenta o sede actual no se registran salidas.
        val accountId = accountId()
        val currentSite = siteId()
        if (accountId.isBlank() || currentSite.isNullOrBlank()) {
            _state.update { it.copy(formError = "Debes estar en servicio para registrar visitas") }
            return false
        }
        // The local outbox rows for this account and site, used both to resolve the key and to
        // find an earlier checkout.
        val visits = store.forSite(accountId, currentSite)
        // Visit ids whose undo is currently running, as claimed by undoOffered.
        val undoing = _state.value.undoing
        // Prefers the trusted live read, then the cached gate copy, then no server visits.
        val openVisits = liveOpen() ?: gateSnapshot.open?.visits ?: emptyList()
        // No match in either source means nothing to check out.
        val ref = EntryGaps.resolveVisit(visitKey, visits, openVisits) ?: return false
        // A server-only visit gets a fresh local id. publish then groups the checkout alone under
        // that id and adds its serverVisitId to exitedServer, which hides the server row.
        val localId = ref.visitLocalId ?: newId()
        // Una visita con su Deshacer en curso no se vuelve a tocar.
        if (localId in undoing) return false
        // Si el Deshacer ofrecido es de esta misma visita, se liquida antes de la salida.
        _state.value.undo?.let(EntryGaps::getOffer)?.let { offered ->
            if (offered.visitLocalId == localId) settleUndo(offered, undone = null)
        }
        // Ya hay una salida local para la visita: solo hidratar y empujar la cola.
        val existing = EntryGaps.existingCheckout(visits, localId)
        // A checkout already queued makes this call a no-op that still reloads and pushes, so
        // repeated taps add no second event.
        if (existing != null) {
            hydrate()
            onFlushRequested()
            return true
        }
        // Visita cuyo Deshacer se está procesando en otro hilo.
        if (localId == undoingVisit) return false
        // Evento de salida con id nuevo por toque.
        val event = PorterEventItem(
            clientEventId = newId(),
            accountId = accountId,
            siteId = currentSite,
            kind = "check_out",
            visitLocalId = localId,
            serverVisitId = ref.serverVisitId,
            personType = ref.personType.wire,
            docType = ref.docType.wire,
            docNumber = ref.docNumber,
            name = ref.name,
            unitId = ref.unitId,
            unitLabel = ref.unitLabel,
            capturedAt = nowIso(),
            createdAtEpochMs = nowEpochMs(),
        )
        // The event is written before the undo offer appears, so undoExit always finds a row to
        // reverse or delete.
        store.enqueue(event.toEntity())
        // exit = true routes a later undo to undoExit; the label falls back to "Persona" when the
        // name is blank.
        _state.update {
            it.copy(
                // Se ofrece Deshacer para la salida recién registrada.
                undo = EntryUndo.Offered(localId, ref.name.ifBlank { "Persona" }, nowEpochMs(), exit = true, doc = EntryGaps.of(ref.docType.wire, ref.docNumber)),
            )
        }
        // hydrate reloads the outbox so the new checkout shows as pending exit before the flush
        // runs.
        hydrate()
        onFlushRequested()
        return true
    }

    /** Picks the gate's access point; an id that isn't one of the site's access points is ignored. */
    suspend fun chooseAccessPoint(paraOUT: String) {
        // No active site means no gate cache to write.
        val sitio = siteId() ?: return
        val vistos = gateSnapshot.accessPoints
        // Before any access point has been read, every choice is ignored.
        if (vistos.isEmpty()) return
        if (vistos.none { it.id == paraOUT }) return
        // Written to the gate cache first so the choice survives a restart, then mirrored into the
        // in-memory snapshot; publish resolves it into chosenAccessPointId.
        gate.write(sitio) { it.copy(chosenAccessPointId = paraOUT) }
        gateSnapshot = gateSnapshot.copy(chosenAccessPointId = paraOUT)
        publish(null)
    }

    /**
     * Asks the server to add a unit with [label] to the duty site. An active unit is added to
     * the cached list and published; a unit under review comes back as requested.
     */
    suspend fun createUnit(label: String): NewUnitResult {
        // Units are created only for the duty site; off duty returns the same message as a 403.
        val sitio = dutySiteId() ?: return NewUnitResult.Failed("Inicia el turno")
        val client: GuardApiClient = api()
        val ruta = "/v1/sites/$sitio/units"
        val json = client.json
        val cuerpo = json.encodeToString(UnitCreateRequest.serializer(), UnitCreateRequest(label))
        // 409 still carries the unit in the body.
        val aceptados = setOf(201, 409)
        val token = client.accessToken
        // The request code mirrors the one in admitPass: a blank token fails locally as 401, and
        // any exception becomes a network error.
        val r: ApiResult<UnitCreateResponse> =
            if (token.isBlank()) {
                ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
            } else {
                val builder = Request.Builder()
                builder.url("${client.root}$ruta")
                client.applyAuth(builder)
                builder.header("Content-Type", "application/json")
                val pedido = builder.post(cuerpo.toRequestBody(client.media)).build()
                try {
                    client.client.newCall(pedido).execute().use { respuesta ->
                        val codigo = respuesta.code
                        val texto = respuesta.body?.string() ?: ""
                        // Error bodies are parsed best-effort; an unparsable body still yields a
                        // message from errorMessage.
                        if (codigo !in aceptados) {
                            val error = runCatching { json.decodeFromString(ErrorBody.serializer(), texto) }.getOrNull()
                            val mensaje = GuardApiClient.errorMessage(error, texto, codigo)
                            if (codigo == 401 && !token.isBlank()) {
                                client.onUnauthorized()
                            }
                            val mostrado =
                                if (codigo == 401 || codigo == 403) {
                                    "unauthorized/forbidden (fail closed): $mensaje"
                                } else {
                                    mensaje
                                }
                            ApiResult.Err(
                                respuesta.code,
                                mostrado,
                                RetryAfter.seconds(respuesta.header("Retry-After")),
                                error?.error,
                                error?.attemptsLeft,
                            )
                        } else {
                            ApiResult.Ok(json.decodeFromString(UnitCreateResponse.serializer(), texto))
                        }
                    }
                } catch (e: Exception) {
                    asNetworkErr(e)
                }
            }
        // Only -1 maps to Offline, so other negative statuses show "Falló. Reintenta". A 401 also
        // falls to the generic failure, while 403 asks to start the shift.
        val resultado =
            when (r) {
                is ApiResult.Err -> when (r.status) {
                    -1 -> NewUnitResult.Offline
                    403 -> NewUnitResult.Failed("Inicia el turno")
                    else -> NewUnitResult.Failed("Falló. Reintenta")
                }
                is ApiResult.Ok -> {
                    val respuesta = r.value
                    val unidad = respuesta.unit
                    // A 201 or 409 body without a unit is reported as a failure.
                    if (unidad == null) {
                        NewUnitResult.Failed("Falló. Reintenta")
                    } else {
                        // Flags a Ready result whose response also carried an error field next to
                        // the unit.
                        val conAviso = respuesta.error != null
                        // An active unit is Ready; an inactive one under review "requested" is
                        // Requested; any other inactive unit is Failed as deactivated.
                        if (unidad.active) {
                            NewUnitResult.Ready(SiteUnit(unidad.id, unidad.label, true), conAviso)
                        } else if (unidad.review == "requested") {
                            NewUnitResult.Requested(unidad.label)
                        } else {
                            NewUnitResult.Failed("Departamento desactivado")
                        }
                    }
                }
            }
        // Offline, Failed and Requested change neither the cache nor the shown list.
        if (resultado !is NewUnitResult.Ready) return resultado
        val nuevo = resultado.unit
        // Drops any cached unit with the same id and appends the new one, so a repeat creation
        // replaces rather than duplicates. Example: cached [A, B] and returned B' gives [A, B'].
        val quedan = units.cached(sitio).filter { it.id != nuevo.id } + nuevo
        units.save(sitio, ArrayList(quedan))
        // Passing the list makes publish replace the shown units instead of keeping the old ones.
        publish(quedan)
        return resultado
    }

    /** Clears the saved word when it belongs to this visit. */
    fun dropSavedWord(visitV: String) {
        // A visit other than the last saved one leaves the message as is. savedWordVisit itself is
        // not cleared.
        if (savedWordVisit != visitV) return
        _state.update { it.copy(statusMessage = null) }
    }

    /**
     * Queues an `extend` event for a visit still inside. Returns false when off duty, when no
     * visit matches, or when the visit already has a checkout.
     */
    suspend fun extendStay(digitsV: String): Boolean {
        // Same duty check and message as checkout.
        val cuenta = accountId()
        val sitio = siteId()
        if (cuenta.isBlank() || sitio.isNullOrBlank()) {
            _state.update { it.copy(formError = "Debes estar en servicio para registrar visitas") }
            return false
        }
        val visitas = store.forSite(cuenta, sitio)
        // Resolves the visit the same way as checkout: local rows first, then trusted live visits,
        // then the cached gate copy.
        val ancla = EntryGaps.resolveVisit(digitsV, visitas, liveOpen() ?: gateSnapshot.open?.visits ?: emptyList()) ?: return false
        // A server-only visit gets a fresh local id, as in checkout.
        val visitaLocal = ancla.visitLocalId ?: newId()
        // A visit with any queued checkout, confirmed or not, cannot be extended.
        if (EntryGaps.existingCheckout(visitas, visitaLocal) != null) return false
        // Each call queues a separate extend of 30 minutes with a new event id; unlike checkout,
        // no undo is offered.
        val evento =
            PorterEventItem(
                clientEventId = newId(),
                accountId = cuenta,
                siteId = sitio,
                kind = "extend",
                visitLocalId = visitaLocal,
                serverVisitId = ancla.serverVisitId,
                personType = ancla.personType.wire,
                docType = ancla.docType.wire,
                docNumber = ancla.docNumber,
                name = ancla.name,
                unitId = ancla.unitId,
                unitLabel = ancla.unitLabel,
                stayMinutes = 30,
                capturedAt = nowIso(),
                createdAtEpochMs = nowEpochMs(),
            )
        // Enqueue, reload, then flush, in that order, so the pending extend is visible before the
        // push starts.
        store.enqueue(evento.toEntity())
        hydrate()
        onFlushRequested()
        return true
    }

    /**
     * Drops the blocked list, the gate's visitor lists, the household list and the
     * [KnownVisitorBook], then resets the scan.
     */
    suspend fun forgetGateLists() {
        // Taken so no refresh of the blocked list can write back a snapshot while the directory is
        // being deleted.
        blockedLock.withLock {
            blocked.dir.deleteRecursively()
            blockedList = null
        }
        // The gate cache loses its visitor lists; the in-memory copy is cleared to match but keeps
        // chosenAccessPointId.
        gate.forgetVisitors()
        gateSnapshot = gateSnapshot.copy(accessPoints = emptyList(), authorized = emptyList(), day = null, open = null)
        history = null
        // Bumped together with clearing history, so a history read started earlier can be
        // recognized as outdated.
        historyRequest.incrementAndGet()
        // The household cache is cleared under the same lock that refreshHousehold and
        // householdPhoto use for their writes.
        blockedLock.withLock {
            household.clear()
            householdSnapshot = null
        }
        book.forget()
        // Any shown scan result is reset to Idle before the republish.
        _state.update { it.copy(pass = PassScan.Idle) }
        publish(null)
    }

    /**
     * Photo bytes for a household member: the cached file first, else the
     * server's copy, which is cached when not empty.
     */
    suspend fun householdPhoto(pid: String, hid: String): ByteArray? {
        // The file is named by HouseholdStore.photoName for the person and hash pair; a cached
        // file is returned even when off duty.
        val photoFile = File(household.dir, HouseholdStore.photoName(pid, hid))
        (if (photoFile.isFile) photoFile.readBytes() else null)?.let { return it }
        // Without a duty site nothing is fetched, so an uncached photo returns null.
        val site = dutySiteId() ?: return null
        val client = api()
        // A blank token gives a local 401, which takes the eviction path below.
        val fetched: ApiResult<ByteArray> = if (client.accessToken.isBlank()) {
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            // The bearer header is set directly here rather than through applyAuth.
            val request = Request.Builder()
                .url("${client.root}/v1/sites/$site/household-roster/people/$pid/photo")
                .header("Authorization", "Bearer ${client.accessToken}")
                .build()
            try {
                client.client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // A missing body becomes an empty array, which is then neither cached nor
                        // returned.
                        ApiResult.Ok(response.body?.bytes() ?: ByteArray(0))
                    } else {
                        // Only 401 triggers the session callback; every other failure keeps just
                        // its status.
                        if (response.code == 401) client.onUnauthorized()
                        val code = response.code
                        ApiResult.Err(code, "photo $code")
                    }
                }
            } catch (e: Exception) {
                // Exceptions become a network error, which returns null without touching the
                // cache.
                asNetworkErr(e)
            }
        }
        // Runs under blockedLock so the write cannot interleave with a roster refresh or
        // forgetGateLists.
        return blockedLock.withLock {
            // The duty site moved while the photo was loading: drop the answer.
            if (dutySiteId() != site) return null
            when (fetched) {
                is ApiResult.Ok -> {
                    // Empty bytes count as no photo: nothing is written and null is returned.
                    val bytes = fetched.value.takeIf { it.isNotEmpty() }
                    if (bytes != null) {
                        // The directory may have been deleted by a clear, so it is created again
                        // before writing.
                        household.dir.mkdirs()
                        File(household.dir, HouseholdStore.photoName(pid, hid)).writeBytes(bytes)
                    }
                    bytes
                }
                is ApiResult.Err -> {
                    // Lost access to the roster: forget everything cached for it.
                    if (fetched.status == 401 || fetched.status == 403) {
                        household.clear()
                        householdSnapshot = null
                        publish(null)
                    }
                    null
                }
            }
        }
    }

    /**
     * Load everything cached for this membership — paint before network.
     */
    suspend fun hydrate() {
        // The account and site are read once so every cache below is loaded for the same pair.
        val aid = accountId()
        val sid = siteId().orEmpty()
        // siteId() is compared, not dutySiteId(). A blank site never equals a trusted site, so it
        // also drops the trust.
        if (sid != trustedSiteId) {
            // A site rotation invalidates the trusted server-open state.
            openVisitsTrusted = false
            confirmedBeforeRead = emptySet()
            serverOpen = emptyList()
            serverOpenAt = null
            openOffline = false
            trustedSiteId = null
        }
        // A blank account or site loads no events, so publish shows nothing inside.
        localEvents = if (aid.isBlank() || sid.isBlank()) emptyList() else store.forSite(aid, sid)
        // The cached units are passed to publish, replacing the shown units; a blank site passes
        // an empty list.
        val notices = if (sid.isBlank()) emptyList() else units.cached(sid)
        // The blocked list and roster follow the duty site, while events, units and gate follow
        // the active site; off duty both become null.
        blockedList = dutySiteId()?.let { blocked.cached(it) }
        gateSnapshot = if (sid.isBlank()) GateSnapshot() else gate.cached(sid)
        householdSnapshot = dutySiteId()?.let { household.cached(it) }
        // A single publish at the end paints everything from cache before any network refresh
        // runs.
        publish(notices)
    }

    /** Reads the site's units from the server, keeps them for offline use and shows them. */
    suspend fun refreshUnits() {
        // A null or blank site skips the read.
        val site = siteId()?.takeIf { it.isNotBlank() } ?: return
        // The blocking call is moved to the IO dispatcher here, unlike the other refreshes.
        val result = withContext(Dispatchers.IO) { api().listUnits(site) }
        // Any failure keeps the units already shown and cached.
        if (result !is ApiResult.Ok) return
        // Inactive units are kept with their flag, which publish uses to clear unitsWarning only
        // when some unit is active.
        val fresh = result.value.units.map { SiteUnit(it.id, it.label, it.active) }
        // A failed save is ignored; the fresh list is still shown.
        runCatching { units.save(site, ArrayList(fresh)) }
        publish(fresh)
    }

    /** Refresh the blocked list every 30 seconds, forever. */
    internal suspend fun keepBlockedFresh() {
        // The first refresh comes after 30 seconds, not at once. The loop ends only when the
        // coroutine is cancelled, since delay then throws.
        while (true) {
            delay(30_000)
            refreshBlocked()
        }
    }

    /** The server's open visits, only while they are trusted for the current site. */
    fun liveOpen(): List<PorterServerVisit>? {
        // Read once into a local so the check and the return use the same list.
        val serverOpen = this.serverOpen
        // Both conditions must hold: a successful read, and for the site now active. A null result
        // makes callers fall back to the cached gate copy.
        if (openVisitsTrusted && trustedSiteId == siteId().orEmpty()) return serverOpen
        return null
    }

    /**
     * Recalcula todo el estado de la pantalla a partir de los eventos locales y de lo
     * último que trajo el servidor. [freshUnits] reemplaza las unidades si viene.
     */
    fun publish(freshUnits: List<SiteUnit>? = null) {
        // The account and site are read once so all the lists below agree with each other.
        val acct = accountId()
        val site = siteId().orEmpty()
        val units = freshUnits ?: _state.value.units
        // live is non-null only for a trusted read of this site.
        val live = liveOpen()
        // Without a trusted read, the cached gate copy of the open visits stands in.
        val serverInside = live ?: gateSnapshot.open?.visits.orEmpty()
        // Only a trusted read may hide confirmed entries as closed elsewhere; with the cached copy
        // that test never fires.
        val confirmed = if (live != null) confirmedBeforeRead else emptySet()
        val householdUnits = householdSnapshot?.units.orEmpty()
        // A blank site shows nobody inside.
        val inside = if (site.isBlank()) {
            emptyList()
        } else {
            // Solo los eventos de esta cuenta en este predio.
            val events = localEvents.filter { !acct.isBlank() && it.accountId == acct && it.siteId == site }
            buildList {
                // Visitas del servidor que ya tienen un evento local asociado.
                val exitedServer = LinkedHashSet<String>()
                // Server visits by id, used below to take the server's expected exit time.
                val openById = serverInside.associateBy { it.id }
                // Ids of the open server visits at this site; a confirmed entry missing from it
                // may have been closed from another device.
                val serverJoyous = serverInside.asSequence()
                    .filter { it.siteId == site }
                    .map { it.id }
                    .toSet()
                // All extend events of this account and site, passed to insideNow for every row.
                val extends = events.filter { it.isExtend }

                // Each group is one visit: its check_in, check_out and extend events share a
                // visitLocalId.
                for ((id, group) in events.groupBy { it.visitLocalId }) {
                    // The latest check_in by creation time heads the visit.
                    val applied = group.filter { it.kind == "check_in" }.maxByOrNull { it.createdAtEpochMs }
                    // A rejected entry adds its server id to exitedServer, so neither a local nor
                    // a server row is shown for it.
                    if (applied != null && applied.isRejected) {
                        // Una entrada rechazada no queda adentro.
                        applied.serverVisitId?.let(exitedServer::add)
                        continue
                    }
                    // The latest check_out, if any, decides whether the visit has left.
                    val checkout = group.filter { it.kind == "check_out" }
                        .maxByOrNull { it.createdAtEpochMs }
                    // Both ids are recorded before any skip, so a visit left locally still hides
                    // its server row.
                    applied?.serverVisitId?.let(exitedServer::add)
                    checkout?.serverVisitId?.let(exitedServer::add)
                    // A confirmed exit removes the visit; a pending one keeps it listed with its
                    // exit stage.
                    if (checkout?.syncState == "CONFIRMED") continue
                    // An open sync stage on the checkout means the exit is still on its way.
                    val exitPending = checkout != null && PorterSyncStage.isOpen(checkout.syncState)
                    val hasPendingExtend = group.any {
                        it.isExtend && PorterSyncStage.isOpen(it.syncState)
                    }
                    // The server id comes from the entry, falling back to the checkout.
                    val serverVisitId = applied?.serverVisitId ?: checkout?.serverVisitId
                    // Entrada confirmada que el servidor ya no lista como abierta: salió por otro lado.
                    val closedElsewhere =
                        !exitPending && !hasPendingExtend && applied != null &&
                            applied.syncState == "CONFIRMED" &&
                            serverVisitId in confirmed && serverVisitId !in serverJoyous
                    // Example: a CONFIRMED check_in for v1, v1 in confirmedBeforeRead, the trusted
                    // read lacks v1, and there is no pending exit or extend, so the visit is
                    // treated as closed and not shown.
                    if (closedElsewhere) continue
                    // A group with neither a check_in nor a check_out, such as only extends, is
                    // skipped.
                    val head = applied ?: checkout ?: continue
                    // Null when the visit is not in the server list or has no expected exit.
                    val serverExit = serverVisitId?.let { openById[it] }?.expectedExitAt
                    // Example: lastError "409 entry_voided: x" becomes "409 entry_voided" before
                    // the colon, then "entry_voided" after the last space; with no space the whole
                    // verdict is used.
                    val exitError = checkout
                        ?.takeIf { it.syncState == "ATTENTION" }
                        ?.let {
                            // El código del error va antes del primer ':'.
                            val verdict = it.lastError.orEmpty().substringBefore(':').trim()
                            when (verdict.substringAfterLast(' ', verdict)) {
                                "entry_voided" -> "Un supervisor anuló esta entrada. La salida no quedó registrada."
                                "entry_rejected" -> "Esta entrada fue rechazada. La salida no quedó registrada."
                                else -> "El servidor no registró la salida. Avisa a tu supervisor."
                            }
                        }
                    // The note is shown only when the entry also records which blocked entry was
                    // bypassed.
                    val blockedNote =
                        if (applied?.blockedNote != null && applied.blockedEntryId != null) applied.blockedNote else null
                    // Null for an unknown document type, so such a row neither blocks suggestions
                    // nor appears in insideKeys.
                    val docKey = DocType.fromWire(head.docType)?.let { KnownVisitors.documentId(it, head.docNumber) }
                    // An entry needing attention shows the refusal wording when PassRefusal
                    // recognizes its error, otherwise the raw error.
                    val entryError = if (applied != null && applied.syncState == "ATTENTION") {
                        val refusal = PassRefusal.fromText(applied.lastError)
                        if (refusal != null) refusal.words else applied.lastError
                    } else {
                        null
                    }
                    // Sin hora de salida del servidor, vence seis horas después de entrar.
                    val counted = applied?.capturedAt ?: head.capturedAt
                    // Example: no server exit and an entry captured at 10:00 gives a due time of
                    // 16:00. An unparsable time leaves dueAt null.
                    val dueAt = VisitDeadline.parse(serverExit)
                        ?: VisitDeadline.parse(counted)?.plus(Duration.ofHours(6L))
                    // insideNow receives every extend event of the site; it presumably applies
                    // those matching this row.
                    add(
                        EntryGaps.insideNow(
                            extends,
                            PorterInsideRow(
                                id,
                                id,
                                serverVisitId,
                                head.name,
                                EntryGaps.docLabel(head.docType, head.docNumber),
                                PersonType.fromWire(head.personType) ?: PersonType.Visit,
                                head.unitLabel,
                                applied?.capturedAt ?: head.capturedAt,
                                PorterSyncStage.fromStorage(applied?.syncState ?: head.syncState),
                                checkout?.let { PorterSyncStage.fromStorage(it.syncState) },
                                head.plate,
                                exitError,
                                blockedNote,
                                docKey,
                                head.unitId,
                                entryError,
                                head.docType,
                                head.docNumber,
                                VisitKind.fromWire(head.visitKind),
                                head.company?.trim()?.takeIf(String::isNotEmpty),
                                applied?.let { EntryGaps.localAuthorizer(it, householdUnits, false) },
                                dueAt,
                                applied?.parkingSpace ?: head.parkingSpace,
                            ),
                        ),
                    )
                }
                // Visitas abiertas en el servidor sin evento local.
                for (live in serverInside) {
                    // A server visit appears on its own only when it is at this site, has no exit
                    // time, and no local group already covers it.
                    if (live.siteId == site &&
                        live.exitedAt == null &&
                        live.id !in exitedServer
                    ) {
                        // A missing document number becomes empty so the label and key are still
                        // built.
                        val docNumber = live.docNumber.orEmpty()
                        // Same six-hour fallback as local rows, counted from the server's entry
                        // time.
                        val dueAt = VisitDeadline.parse(live.expectedExitAt)
                            ?: VisitDeadline.parse(live.enteredAt)?.plus(Duration.ofHours(6L))
                        // The "server:" prefix keeps these ids apart from local visit ids; they
                        // show as Confirmed with no exit stage.
                        add(
                            EntryGaps.insideNow(
                                extends,
                                PorterInsideRow(
                                    "server:${live.id}",
                                    live.id,
                                    live.id,
                                    live.name ?: "",
                                    EntryGaps.docLabel(live.docType.wire, docNumber),
                                    live.personType,
                                    live.unitLabel,
                                    live.enteredAt,
                                    PorterSyncStage.Confirmed,
                                    null,
                                    live.plate,
                                    null,
                                    null,
                                    KnownVisitors.documentId(live.docType, docNumber),
                                    live.unitId,
                                    null,
                                    live.docType.wire,
                                    docNumber,
                                    live.visitKind,
                                    live.company,
                                    live.authorizer?.let {
                                        // The server authorizer has no local id, so the first
                                        // field is null.
                                        Authorizer(null, it.name, it.method, it.docType, it.docNumber)
                                    },
                                    dueAt,
                                    live.parkingSpace,
                                ),
                            ),
                        )
                    }
                }
            }.sortedByDescending { it.capturedAt }
        }

        // Invitaciones ya usadas por un check-in local de esta cuenta.
        val nowMs = nowEpochMs()
        // Local check_ins carrying an invitation, by invitation id; when two share an id, the last
        // one in the list wins.
        val invited = localEvents
            .filter {
                it.isCheckIn && it.siteId == site &&
                    !acct.isBlank() && it.accountId == acct &&
                    !it.invitationId.isNullOrBlank()
            }
            .associateBy { it.invitationId!! }
        // A queued invitation shows as Queued even after it expires; otherwise an expired one is
        // dropped, one not yet valid is NotYet, and the rest are Ready.
        val authorized = gateSnapshot.authorized.mapNotNull { visit ->
            val until = AuthorizedVisits.epochMs(visit.validUntil)
            val from = AuthorizedVisits.epochMs(visit.validFrom)
            val queued = invited[visit.id]
            when {
                queued != null -> AuthorizedVisitRow(
                    visit,
                    AuthorizedVisitState.Queued,
                    PorterSyncStage.fromStorage(queued.syncState),
                )
                // until ≤ now drops it; for example validUntil exactly now is already gone.
                until != null && until <= nowMs -> null
                // Invitations with an unparsable validFrom count as Ready.
                from != null && from > nowMs -> AuthorizedVisitRow(visit, AuthorizedVisitState.NotYet, null)
                else -> AuthorizedVisitRow(visit, AuthorizedVisitState.Ready, null)
            }
        }.sortedBy { it.state }

        // Cuaderno de visitantes conocidos, solo si es de esta cuenta y este predio.
        val held = book.held?.takeIf { it.account == acct && it.site == site }
        // Only book entries of this account and site, entered within RETENTION, newest first.
        val recentBook = (held?.byDocument?.values ?: emptyList())
            .filter { nowEpochMs() - it.lastEnteredAtMs <= KnownVisitorBook.RETENTION.toMillis() }
            .sortedByDescending { it.lastEnteredAtMs }
        // The frequent subset feeds suggestions; recentBook as a whole feeds the RUT pool.
        val frequent = recentBook.filter { it.frequent }

        // Sugerencias sin repetir documentos que ya están adentro.
        val taken = inside.mapNotNullTo(LinkedHashSet<String>()) { it.docKey }
        // Expected suggestions are filtered first, so they claim their documents in taken before
        // the frequent ones do. An invitation with no document number is always kept.
        val expected = authorized
            .filter { it.state == AuthorizedVisitState.Ready && it.visit.fromDesk }
            .map { it.visit }
            .filter { visit ->
                val key = visit.docNumber?.let { KnownVisitors.documentId(visit.docType ?: DocType.Rut, it) }
                // add returns false for a document already inside or already suggested, which
                // filters the duplicate out. A missing doc type is keyed as RUT.
                key == null || taken.add(key)
            }
            .map { Suggestion.Expected(it.id, it.visitorName, it.unitLabel) }
        // A frequent visitor whose document is already inside or already expected is dropped, as
        // is one with a blank name or no key.
        val frequentSuggestions = frequent
            .filter { !it.name.isBlank() }
            .filter { entry ->
                val key = KnownVisitors.documentId(entry.docType, entry.docNumber)
                key != null && taken.add(key)
            }
            .map { Suggestion.Frequent(it.docType, it.docNumber, it.name.trim(), it.unitLabel) }
        // Frequent suggestions come first in the list, so with six or more frequent entries no
        // expected visit is shown.
        val suggestions = (frequentSuggestions + expected).take(6)

        // The whole derived state is written in one update; fields not listed below keep their
        // previous values.
        _state.update { state0 ->
            val recentDrafts = if (site.isBlank()) {
                emptyList()
            } else {
                localEvents.asSequence()
                    .filter { !acct.isBlank() && it.accountId == acct && it.siteId == site }
                    .filter { PorterSyncStage.isOpen(it.syncState) }
                    .sortedByDescending { it.createdAtEpochMs }
                    .take(5)
                    .map { it.name }
                    .toList()
            }
            // Counts open events of this account at every site, not only the current one.
            val drafts = localEvents.count {
                !acct.isBlank() && it.accountId == acct && PorterSyncStage.isOpen(it.syncState)
            }
            val now = Instant.ofEpochMilli(nowEpochMs())
            // Only entries active now, sorted by name and then by value.
            val blockedEntries = blockedList?.entries.orEmpty()
                .filter { BlockedMatcher.isActive(it, now) }
                .sortedWith(compareBy<BlockedEntry> { it.name }.thenBy { it.value })
            val accessPoints = gateSnapshot.accessPoints
            val chosen = gateSnapshot.chosenAccessPointId
            // El punto elegido, o el único si hay uno solo.
            val accessPointId = accessPoints.firstOrNull { it.id == chosen }?.id
                ?: accessPoints.singleOrNull()?.id
            // Documents now inside, so the RUT pool does not offer someone already in.
            val insideKeys = inside.mapNotNullTo(LinkedHashSet<String>()) { it.docKey }
            // Valid RUTs with a name from the recent book, minus those inside, sorted by name then
            // number.
            val knownRuts = recentBook
                .filter { it.docType == DocType.Rut && !it.name.isBlank() && Rut.isValid(it.docNumber) }
                .filter { KnownVisitors.documentId(DocType.Rut, it.docNumber) !in insideKeys }
                .sortedWith(compareBy<BookEntry> { it.name }.thenBy { it.docNumber })
            // Entradas de hoy según la zona horaria del predio.
            val todayWire = today()
            // The cached day counts only if it was read for today's date, and then only visits
            // entered today in the site zone.
            val todayVisits = gateSnapshot.day?.takeIf { it.day == todayWire }?.visits.orEmpty()
                .filter { visit ->
                    runCatching {
                        // A visit whose entry time does not parse is left out of today.
                        OffsetDateTime.parse(visit.enteredAt).atZoneSameInstant(zone).toLocalDate().toString()
                    }.getOrNull() == todayWire
                }
            // Merges today's server visits with local events created today in the site zone.
            val todayRows = EntryGaps.rows(
                localEvents,
                todayVisits,
                acct,
                site,
                householdSnapshot?.units.orEmpty(),
            ) { event, _ ->
                Instant.ofEpochMilli(event.createdAtEpochMs).atZone(zone).toLocalDate().toString() == todayWire
            }
            // Visitas abiertas o con movimiento dentro de la ventana reciente.
            val since = Instant.ofEpochMilli(nowEpochMs()).minus(RECENT_WINDOW)
            // Operator precedence: && binds before ||, so a visit qualifies when it is still open
            // and neither rejected nor voided, or when any of its times falls inside the recent
            // window.
            val recentVisits = gateSnapshot.day?.visits.orEmpty().filter { visit ->
                visit.exitedAt == null && visit.closedAt == null && !visit.rejected && !visit.voided ||
                    EntryGaps.recent(visit.enteredAt, since) ||
                    EntryGaps.recent(visit.exitedAt, since) ||
                    EntryGaps.recent(visit.closedAt, since)
            }
            // Local events count as recent when created after since.
            val recentRows = EntryGaps.rows(
                localEvents,
                recentVisits,
                acct,
                site,
                householdSnapshot?.units.orEmpty(),
            ) { event, _ ->
                Instant.ofEpochMilli(event.createdAtEpochMs).isAfter(since)
            }
            // The fetch time is shown only for a day snapshot of today.
            val todayFetchedAt = gateSnapshot.day?.takeIf { it.day == today() }?.fetchedAt
            // Rebuilds each history read with every local event, so queued actions also show in
            // past days.
            val history = this.history?.let { current ->
                GateHistory(
                    current.ask,
                    current.window,
                    current.bands,
                    current.read.map { visits ->
                        EntryGaps.rows(localEvents, visits, acct, site, householdSnapshot?.units.orEmpty()) { _, _ -> true }
                    },
                )
            }
            state0.copy(
                units = units,
                unitsWarning = when {
                    // An empty list keeps the existing warning; any active unit clears it; only
                    // inactive units also keep it.
                    units.isNullOrEmpty() -> state0.unitsWarning
                    units.any { it.active } -> null
                    else -> state0.unitsWarning
                },
                inside = inside,
                visitorParking = if (trustedSiteId == site) visitorParking else 0,
                pendingCount = drafts,
                blockedListCount = blockedList?.entries?.size,
                blockedListAt = blockedList?.fetchedAt,
                blocked = blockedEntries,
                accessPoints = accessPoints,
                chosenAccessPointId = accessPointId,
                authorized = authorized,
                suggestions = suggestions,
                rutPool = knownRuts,
                household = householdSnapshot?.units.orEmpty(),
                householdAt = householdSnapshot?.fetchedAt,
                householdCanEdit = householdSnapshot?.canEdit == true,
                today = todayRows,
                recent = recentRows,
                todayAt = todayFetchedAt,
                todayOffline = todayOffline,
                insideAt = if (live != null) this.serverOpenAt else gateSnapshot.open?.fetchedAt,
                insideOffline = openOffline,
                history = history,
            )
        }
    }

    /**
     * Recarga la lista de bloqueados del site vía `If-None-Match`: 200 → reemplaza la caché;
     * 304 → conserva el snapshot; otro error → conserva la caché leída; acceso revocado
     * (401/403) → purga la caché de disco. Si el site de turno cambió durante la carga,
     * el resultado se descarta.
     */
    suspend fun refreshBlocked() {
        // Follows the duty site; off duty, nothing is fetched.
        val siteId = dutySiteId() ?: return
        // Read before the request; it supplies the ETag and is what a transient failure or 304
        // falls back to.
        val cached = blocked.cached(siteId)
        val etag = cached?.etag
        val client: GuardApiClient = api()
        val reply: ApiResult<BlockedListReply> = if (client.accessToken.isBlank()) {
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            val builder = Request.Builder()
            builder.url(client.root + "/v1/sites/" + siteId + "/blocked-list")
            client.applyAuth(builder)
            // With no cached ETag the request is unconditional, so the server answers with the
            // full list.
            if (etag != null) builder.header("If-None-Match", etag)
            builder.get()
            val request = builder.build()
            try {
                client.client.newCall(request).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    val code = response.code
                    // 304 carries no body; a null list with the old ETag marks it as not modified.
                    if (code == 304) {
                        ApiResult.Ok(BlockedListReply(null, etag))
                    } else if (response.isSuccessful) {
                        // A body that fails to decode throws and ends as a network error, which
                        // keeps the cached list.
                        val list = client.json.decodeFromString(BlockedListResponse.serializer(), text)
                        // The new ETag comes from the response header and may be null, which makes
                        // the next read unconditional.
                        ApiResult.Ok(BlockedListReply(list, response.header("ETag")))
                    } else {
                        // Only 401 triggers the session callback; 403 is handled below like 401.
                        if (code == 401) client.onUnauthorized()
                        val body = runCatching { client.json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                        ApiResult.Err(code, GuardApiClient.errorMessage(body, text, code))
                    }
                }
            } catch (e: Exception) {
                e.asNetworkErr()
            }
        }
        // Entradas con un tipo desconocido se descartan.
        val r: ApiResult<BlockedListFetch> = when (reply) {
            is ApiResult.Err -> reply
            is ApiResult.Ok -> {
                val list = reply.value.list
                ApiResult.Ok(
                    if (list != null) {
                        // Entries whose kind BlockedKind.fromWire does not know are dropped from
                        // the fresh list.
                        val entries = list.entries.mapNotNullTo(ArrayList()) { dto ->
                            BlockedKind.fromWire(dto.kind)?.let { kind ->
                                BlockedEntry(dto.id, kind, dto.value, dto.name, dto.reason, dto.expiresAt)
                            }
                        }
                        BlockedListFetch.Fresh(entries, reply.value.etag)
                    } else BlockedListFetch.NotModified
                )
            }
        }
        // The duty site is re-read under the lock; a change during the call discards the answer.
        blockedLock.withLock {
            if (dutySiteId() != siteId) return
            when (r) {
                is ApiResult.Err -> if (r.status == 401 || r.status == 403) {
                    // acceso revocado → purga de la caché en disco.
                    blocked.dir.deleteRecursively()
                    blockedList = null
                } else {
                    // The list read before the call is restored, even if another write happened in
                    // memory meanwhile.
                    blockedList = cached // falla transitoria: se conserva lo que haya
                }
                is ApiResult.Ok -> when (val fetch = r.value) {
                    is BlockedListFetch.Fresh -> {
                        // The snapshot is stamped with the local clock and saved before being used
                        // in memory.
                        val snap = BlockedListSnapshot(fetch.entries, fetch.etag, nowIso())
                        blocked.save(siteId, snap); blockedList = snap
                    }
                    BlockedListFetch.NotModified -> {
                        // 304 → conserva el snapshot con la hora de esta carga y lo persiste.
                        val snap = cached?.let { BlockedListSnapshot(it.entries, it.etag, nowIso()) }
                        if (snap != null) blocked.save(siteId, snap)
                        blockedList = snap
                    }
                }
            }
        }
        // Runs even when the answer was discarded, so the view always reflects the current fields.
        publish(null)
    }

    /**
     * Relee con GET `…/checkins?status=pending` quién espera en la puerta del sitio de turno.
     * El resultado solo se publica si el sitio de turno no cambió mientras tanto.
     */
    fun refreshDoor() {
        // A plain blocking function: execute runs on the caller's thread.
        val siteId = dutySiteId()
        if (siteId == null) {
            // Sin sitio de turno: la puerta queda vacía.
            doorEventIds.clear()
            _state.update {
                it.copy(
                    door = emptyList(),
                    doorError = null,
                    doorNotice = null,
                )
            }
            return
        }

        val apiClient: GuardApiClient = api()
        val path = "/v1/sites/$siteId/checkins?status=pending"
        val accessToken = apiClient.accessToken
        // A blank token fails locally as 401, which ends with an empty door list.
        val result: ApiResult<VisitorCheckinsResponse> =
            if (path != "/health" && accessToken.isBlank()) {
                // Sin token no se sale a la red.
                ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
            } else {
                val request = Request.Builder()
                    .url(apiClient.root + path)
                    .header("Authorization", "Bearer $accessToken")
                    .build()
                try {
                    apiClient.client.newCall(request).execute().use { response ->
                        val text = response.body?.string() ?: ""
                        val code = response.code
                        // Any non-2xx status is an Err carrying the parsed error code and
                        // Retry-After.
                        if (code !in 200..299) {
                            val body = runCatching {
                                apiClient.json.decodeFromString(ErrorBody.serializer(), text)
                            }.getOrNull()
                            val message = GuardApiClient.errorMessage(body, text, code)
                            if (code == 401 && accessToken.isNotBlank()) {
                                apiClient.onUnauthorized()
                            }
                            val errorMessage = if (code == 401 || code == 403) {
                                "unauthorized/forbidden (fail closed): $message"
                            } else {
                                message
                            }
                            ApiResult.Err(
                                response.code,
                                errorMessage,
                                RetryAfter.seconds(response.header("Retry-After")),
                                body?.error,
                                body?.attemptsLeft,
                            )
                        } else {
                            // A decode failure throws and is turned into a network error below.
                            ApiResult.Ok(
                                apiClient.json.decodeFromString(VisitorCheckinsResponse.serializer(), text)
                            )
                        }
                    }
                } catch (e: Exception) {
                    asNetworkErr(e)
                }
            }

        // Solo las visitas pendientes de este sitio pasan a la puerta.
        val door: ApiResult<List<DoorCheckin>> = when (result) {
            is ApiResult.Ok -> ApiResult.Ok(
                result.value.checkins
                    .filter { it.siteId == siteId }
                    .mapNotNull { dto ->
                        if (dto.status != "pending") {
                            // Only entries for this site with status "pending" reach the door.
                            null
                        } else {
                            // Name and unit are trimmed to empty strings; a blank document number
                            // becomes null, and an unknown document type becomes null.
                            DoorCheckin(
                                dto.id,
                                dto.visitorName?.trim() ?: "",
                                dto.unitLabelText?.trim() ?: "",
                                dto.docType?.let { DocType.fromWire(it) },
                                dto.docNumber?.trim()?.takeIf { it.isNotEmpty() },
                                dto.createdAt,
                            )
                        }
                    }
            )
            is ApiResult.Err -> result
        }

        // The duty site is re-read; if it changed during the call, nothing is written.
        if (dutySiteId() == siteId) {
            _state.update { current ->
                when (door) {
                    is ApiResult.Ok -> current.copy(
                        door = door.value.sortedBy { it.createdAt },
                        doorError = null,
                    )
                    is ApiResult.Err -> if (door.status != 401 && door.status != 403) {
                        current.copy(
                            doorError = "No se pudo revisar quién espera en la puerta. Se vuelve a intentar sola.",
                        )
                    } else {
                        // 401 or 403 empties the door without a message.
                        current.copy(
                            door = emptyList(),
                            doorError = null,
                        )
                    }
                }
            }
        }
    }

    /** Pulls the site's active access points and today's active visit invitations from the API
     *  into the gate cache, then publishes the refreshed state. */
    suspend fun refreshGate() {
        // Reads the active site, not the duty site; only the invitation write below checks the
        // duty site.
        val sid = siteId() ?: return
        // A failed access-point read is ignored and the cached points stay.
        when (val apRes = fetch(api(), "/v1/sites/$sid/access-points", AccessPointsResponse.serializer())) {
            is ApiResult.Ok -> {
                val accessPoints =
                    apRes.value.accessPoints.filter { it.active }.map { AccessPoint(it.id, it.name, it.note) }
                // An empty cached result keeps the previous points, so a site whose points are all
                // inactive still shows its last known list.
                gate.write(sid) { snapshot ->
                    snapshot.copy(accessPoints = GateController.cachedAccessPoints(accessPoints).ifEmpty { snapshot.accessPoints })
                }
            }
            is ApiResult.Err -> { }
        }
        // Tracks whether the invitation read failed, for the warning below.
        var visitFetchFailed = false
        when (
            val viRes = fetch(
                api(),
                "/v1/sites/$sid/visit-invitations?when=today",
                SiteVisitInvitationsResponse.serializer(),
            )
        ) {
            is ApiResult.Ok -> {
                // Only invitations with status "active"; fromDesk is true only when source is
                // "desk".
                val visits = viRes.value.invitations
                    .filter { it.status == "active" }
                    .map { dto ->
                        AuthorizedVisit(
                            id = dto.id,
                            unitId = dto.unitId,
                            unitLabel = dto.unitLabel,
                            visitorName = dto.visitorName,
                            docType = dto.docType?.let { DocType.fromWire(it) },
                            docNumber = dto.docNumber,
                            plate = dto.plate,
                            validFrom = dto.validFrom,
                            validUntil = dto.validUntil,
                            fromDesk = dto.source == "desk",
                        )
                    }
                // Re-read the duty site now, after the fetch: only write the invitations while the
                // refreshed site is still the duty site.
                if (dutySiteId() == sid) {
                    // The invitations are written into the gate cache only when the refreshed site
                    // is still the duty site.
                    gate.write(sid) { snapshot -> snapshot.copy(authorized = GateController.cachedAuthorized(visits)) }
                }
            }
            is ApiResult.Err -> {
                // Any error sets the flag; only 401/403 also wipes the cached visitors.
                visitFetchFailed = true
                // Only forget visitor codes on an auth failure (401/403) — fail closed. Any other
                // error keeps the cached visitors.
                if (viRes.status == 401 || viRes.status == 403) gate.forgetVisitors()
            }
        }
        // The in-memory snapshot is reloaded from the cache so it matches what was just written or
        // forgotten.
        gateSnapshot = gate.cached(sid)
        // Show the error only when the fetch failed and no cached visitors remain.
        val hasCachedDirectory = gateSnapshot.authorized.isNotEmpty()
        // The warning shows only when the read failed and no cached invitations remain; a success
        // or a remaining cache clears it.
        _state.update {
            it.copy(
                authorizedWarning = if (visitFetchFailed && !hasCachedDirectory) {
                    "No se pudo cargar la lista de invitaciones de hoy. Registra la entrada a mano."
                } else {
                    null
                },
            )
        }
        // The final publish also refreshes the authorized rows and suggestions from the new
        // snapshot.
        publish(null)
    }

    /** GETs [path] from the guard API; fails closed without an access token and always closes the response. */
    private fun <T> fetch(client: GuardApiClient, path: String, serializer: KSerializer<T>): ApiResult<T> {
        val accessToken = client.accessToken
        // The /health path is the only one allowed without a token; any other blank-token call
        // fails as 401.
        if (path != "/health" && accessToken.isBlank()) {
            return ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        }
        val builder = Request.Builder()
        builder.url(client.root + path)
        // The bearer header is set directly rather than through applyAuth.
        val request = builder.header("Authorization", "Bearer $accessToken").build()
        return try {
            client.client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                val code = response.code
                if (code in 200..299) {
                    // A body that does not decode throws and ends in the catch below.
                    ApiResult.Ok(client.json.decodeFromString(serializer, text))
                } else {
                    val body = runCatching { client.json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                    val message = GuardApiClient.errorMessage(body, text, code)
                    // Only a 401 with a token present triggers the session callback.
                    if (code == 401 && accessToken.isNotBlank()) {
                        client.onUnauthorized()
                    }
                    // 401 and 403 messages are prefixed as fail-closed so they read apart from
                    // ordinary errors.
                    ApiResult.Err(
                        response.code,
                        if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message,
                        RetryAfter.seconds(response.header("Retry-After")),
                        body?.error,
                        body?.attemptsLeft,
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception, network or decoding, becomes the network error result.
            e.asNetworkErr()
        }
    }

    /**
     * A lightweight roster revalidation for the household card. A `200` replaces the cached
     * snapshot, a `304` keeps the cached one with a new refresh stamp, a `401`/`403` evicts it,
     * and any other error keeps the cached snapshot and shows it as possibly outdated.
     */
    suspend fun refreshHousehold() {
        // Keyed by the duty site; off duty, nothing is fetched.
        val site = dutySiteId() ?: return
        // The cached roster read before the call supplies the ETag and the fallback on errors.
        val prior: HouseholdSnapshot? = household.cached(site)
        val priorEtag: String? = prior?.etag

        val read = api()
        val result: ApiResult<HouseholdRosterReply> = if (read.accessToken.isBlank()) {
            ApiResult.Err(status = 401, message = "unauthorized: missing access token (fail closed)")
        } else {
            val reqB = okhttp3.Request.Builder()
            reqB.url("${read.root}/v1/sites/$site/household-roster")
            read.applyAuth(reqB)
            // With no cached ETag the request is unconditional.
            priorEtag?.let { reqB.header("If-None-Match", it) }
            val request = reqB.get().build()
            try {
                // The response is closed by use on every path.
                val resp = read.client.newCall(request).execute()
                resp.use { r ->
                    val body = r.body?.string().orEmpty()
                    when {
                        // 304 becomes an Ok without a roster, carrying the old ETag.
                        r.code == 304 -> ApiResult.Ok(HouseholdRosterReply(roster = null, etag = priorEtag))
                        !r.isSuccessful -> {
                            // Only 401 triggers the session callback.
                            if (r.code == 401) read.onUnauthorized()
                            val err = runCatching {
                                read.json.decodeFromString(ErrorBody.serializer(), body)
                            }.getOrNull()
                            // The error keeps only status and message, without Retry-After or
                            // attempts.
                            ApiResult.Err(status = r.code, message = GuardApiClient.errorMessage(err, body, r.code))
                        }
                        else -> {
                            // A body that does not decode throws and ends as a network error.
                            val env = read.json.decodeFromString(HouseholdRosterResponse.serializer(), body)
                            ApiResult.Ok(HouseholdRosterReply(roster = env, etag = r.header("ETag")))
                        }
                    }
                }
            } catch (e: Exception) {
                e.asNetworkErr()
            }
        }

        // A roster-less reply (304) means the cached snapshot is still current.
        val fetched: ApiResult<HouseholdFetch> = when (result) {
            is ApiResult.Ok -> {
                val env: HouseholdRosterResponse? = result.value.roster
                ApiResult.Ok(
                    if (env == null) HouseholdFetch.NotModified else HouseholdFetch.Fresh(
                        units = env.units.map { u ->
                            HouseholdUnit(
                                unitId = u.unitId,
                                unitLabel = u.unitLabel,
                                people = u.people.mapNotNull { p ->
                                    // People with an unknown document type are skipped.
                                    val dt = DocType.fromWire(p.docType) ?: return@mapNotNull null
                                    HouseholdPerson(
                                        id = p.id,
                                        fullName = p.fullName,
                                        docType = dt,
                                        docNumber = p.docNumber,
                                        relation = p.relation,
                                        photoEtag = p.photoEtag,
                                        phone = p.phone,
                                    )
                                },
                                vehicles = u.vehicles.map { v ->
                                    HouseholdVehicle(
                                        id = v.id,
                                        plate = v.plate,
                                        make = v.make,
                                        model = v.model,
                                        color = v.color,
                                    )
                                },
                                parkings = u.parkings.map { pk ->
                                    HouseholdParking(id = pk.id, code = pk.code)
                                },
                            )
                        },
                        etag = result.value.etag,
                        canEdit = env.canEdit,
                    )
                )
            }
            is ApiResult.Err -> result
        }

        // Re-check the site under the lock after the await: a fetch for a site that is no longer
        // on duty must not overwrite the current state.
        blockedLock.withLock {
            // Rechecked under blockedLock, which also guards householdPhoto and forgetGateLists.
            if (dutySiteId() != site) return
            when (fetched) {
                is ApiResult.Ok -> {
                    // Fresh rebuilds the snapshot; NotModified keeps the prior units with a new
                    // time stamp.
                    val next: HouseholdSnapshot? = when (val value = fetched.value) {
                        is HouseholdFetch.Fresh -> HouseholdSnapshot(
                            units = value.units,
                            etag = value.etag,
                            fetchedAt = nowIso(),
                            canEdit = value.canEdit,
                        )
                        // A 304 with no prior cache gives null.
                        HouseholdFetch.NotModified -> prior?.let {
                            HouseholdSnapshot(
                                units = it.units,
                                etag = it.etag,
                                fetchedAt = nowIso(),
                                canEdit = it.canEdit,
                            )
                        }
                    }
                    // The cache is saved only for a snapshot, but the in-memory value is set even
                    // when it is null.
                    if (next != null) household.save(site, next)
                    // Any successful read clears the outdated warning.
                    householdSnapshot = next
                    _state.update { it.copy(householdWarning = null) }
                }
                is ApiResult.Err -> if (fetched.status != 401 && fetched.status != 403) {
                    // Offline-tolerant: keep the cached roster and flag it as possibly outdated.
                    householdSnapshot = prior
                    // The warning appears only when a prior roster exists to fall back on.
                    _state.update {
                        it.copy(
                            householdWarning = if (prior != null)
                                "Se muestra la \u00faltima lista guardada. Puede no estar al d\u00eda."
                            else null
                        )
                    }
                } else {
                    // Unauthorized or forbidden: evict the stored roster for this site.
                    household.clear()
                    // After the eviction, no warning is shown, since nothing is cached.
                    householdSnapshot = null
                    _state.update { it.copy(householdWarning = null) }
                }
            }
        }
        publish(null)
    }

    // The book reads first, then publish rebuilds suggestions and the RUT pool from it.
    suspend fun refreshKnownVisitors() {
        book.refresh()
        publish(null)
    }

    /** Reads the active site's open visits; refreshes the recents when a known open visit disappeared. */
    suspend fun refreshOpen() {
        // Reads the active site; the gate cache is written only when it is also the duty site.
        val siteId = siteId() ?: return
        // Visits this site's local events already confirmed before this read.
        val confirmed = localEvents.asSequence()
            .filter { it.siteId == siteId }
            .mapNotNull { it.serverVisitId }
            .toSet()

        val client: GuardApiClient = api()
        // Only open visits are read, together with the visitor parking count.
        val path = "/v1/sites/" + siteId + "/visits?open=true"
        val accessToken = client.accessToken
        // Same request handling as fetch, inlined.
        val fetched: ApiResult<VisitsResponse> =
            if (path != "/health" && accessToken.isBlank()) {
                ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
            } else {
                val request = Request.Builder()
                    .url(client.root + path)
                    .header("Authorization", "Bearer $accessToken")
                    .build()
                try {
                    client.client.newCall(request).execute().use { response ->
                        val text = response.body?.string() ?: ""
                        val code = response.code
                        if (code !in 200..299) {
                            val body = runCatching {
                                client.json.decodeFromString(ErrorBody.serializer(), text)
                            }.getOrNull()
                            val message = GuardApiClient.errorMessage(body, text, code)
                            if (code == 401 && accessToken.isNotBlank()) {
                                client.onUnauthorized()
                            }
                            ApiResult.Err(
                                response.code,
                                if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message,
                                RetryAfter.seconds(response.header("Retry-After")),
                                body?.error,
                                body?.attemptsLeft,
                            )
                        } else {
                            ApiResult.Ok(client.json.decodeFromString(VisitsResponse.serializer(), text))
                        }
                    }
                } catch (e: Exception) {
                    asNetworkErr(e)
                }
            }

        val result: ApiResult<OpenVisitsRead> = when (fetched) {
            is ApiResult.Ok -> {
                val visits = fetched.value.visits.mapNotNull(EntryGaps::toDomain)
                ApiResult.Ok(OpenVisitsRead(fetched.value.visitorParkingSpaces, ArrayList(visits)))
            }
            is ApiResult.Err -> fetched
        }

        // Set when a visit in the previous trusted read is missing from this one.
        var closedSinceLastRead = false
        when (result) {
            is ApiResult.Err -> {
                // A revoked read drops the trusted open visits and every cached visitor list.
                if (result.status == 401 || result.status == 403) {
                    // Revoked access: drop everything the store knows about visitors.
                    serverOpen = emptyList()
                    // trustedSiteId is left as is; the false flag alone already makes liveOpen
                    // return null.
                    openVisitsTrusted = false
                    confirmedBeforeRead = emptySet()
                    gate.forgetVisitors()
                    gateSnapshot = gateSnapshot.copy(authorized = emptyList(), day = null, open = null)
                }
                // Any failure marks the list offline. A transient one keeps serverOpen and its
                // trust, so the last read is still shown.
                openOffline = true
            }
            is ApiResult.Ok -> {
                // Compared only against a trusted read of the same site. Example: before {a, b},
                // now {b} gives true.
                if (openVisitsTrusted && trustedSiteId == siteId) {
                    val before = serverOpen.map { it.id }.toSet()
                    val now = result.value.visits.map { it.id }.toSet()
                    closedSinceLastRead = (before - now).isNotEmpty()
                }
                // The read time is taken from the local clock once and used for both the field and
                // the cache.
                val readAt = nowIso()
                val read = result.value
                serverOpen = read.visits
                visitorParking = read.visitorParkingSpaces
                serverOpenAt = readAt
                openVisitsTrusted = true
                // The confirmed ids collected before the call are paired with this read.
                confirmedBeforeRead = confirmed
                trustedSiteId = siteId
                openOffline = false
                // The gate cache is written only when the active site is the duty site, so a
                // non-duty site never overwrites the duty cache.
                if (dutySiteId() == siteId) {
                    val visits = OpenVisits(readAt, read.visits)
                    gate.write(siteId) { it.copy(open = CachedOpen(readAt, read.visits.map(EntryGaps::toCached))) }
                    gateSnapshot = gateSnapshot.copy(open = visits)
                }
            }
        }
        publish(null)
        // A closed visit triggers a recent-activity read, but only while still at the duty site.
        if (!closedSinceLastRead || dutySiteId() != siteId) return
        refreshRecent()
    }

    /** Reads the duty site's visit activity within the recent window. */
    suspend fun refreshRecent() {
        // Follows the duty site; off duty, nothing is read.
        val siteId = dutySiteId() ?: return
        // The date is taken before the call, so a read across midnight keeps the earlier day's
        // label.
        val day = today()
        // Example: with a two-hour RECENT_WINDOW, a read at 12:00 asks for activity since 10:00.
        val from = Instant.ofEpochMilli(nowEpochMs()).minus(RECENT_WINDOW)

        val client: GuardApiClient = api()
        // The ISO instant is URL-encoded because it contains ':' characters.
        val path = "/v1/sites/" + siteId + "/visits?activity=true&from=" +
            URLEncoder.encode(from.toString(), Charsets.UTF_8.name())
        val accessToken = client.accessToken
        val fetched: ApiResult<VisitsResponse> =
            if (path != "/health" && accessToken.isBlank()) {
                ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
            } else {
                val request = Request.Builder()
                    .url(client.root + path)
                    .header("Authorization", "Bearer $accessToken")
                    .build()
                try {
                    client.client.newCall(request).execute().use { response ->
                        val text = response.body?.string() ?: ""
                        val code = response.code
                        if (code !in 200..299) {
                            val body = runCatching {
                                client.json.decodeFromString(ErrorBody.serializer(), text)
                            }.getOrNull()
                            val message = GuardApiClient.errorMessage(body, text, code)
                            if (code == 401 && accessToken.isNotBlank()) {
                                client.onUnauthorized()
                            }
                            ApiResult.Err(
                                response.code,
                                if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message,
                                RetryAfter.seconds(response.header("Retry-After")),
                                body?.error,
                                body?.attemptsLeft,
                            )
                        } else {
                            ApiResult.Ok(client.json.decodeFromString(VisitsResponse.serializer(), text))
                        }
                    }
                } catch (e: Exception) {
                    asNetworkErr(e)
                }
            }

        val result: ApiResult<List<PorterServerVisit>> = when (fetched) {
            is ApiResult.Ok -> ApiResult.Ok(fetched.value.visits.mapNotNull(EntryGaps::toDomain))
            is ApiResult.Err -> fetched
        }

        when (result) {
            is ApiResult.Ok -> {
                // The duty moved to another site while reading: discard.
                if (dutySiteId() != siteId) return
                val fetchedAt = nowIso()
                // The day label lets publish keep the snapshot for today only.
                val recent = VisitDay(day, fetchedAt, result.value)
                gate.write(siteId) { it.copy(day = CachedDay(day, fetchedAt, result.value.map(EntryGaps::toCached))) }
                gateSnapshot = gateSnapshot.copy(day = recent)
                // Only a successful read clears the offline flag.
                todayOffline = false
            }
            is ApiResult.Err -> {
                // 401 or 403 forgets every cached visitor list, as refreshOpen does.
                if (result.status == 401 || result.status == 403) {
                    gate.forgetVisitors()
                    gateSnapshot = gateSnapshot.copy(authorized = emptyList(), day = null, open = null)
                }
                // Any failure, auth included, marks today's list as offline.
                todayOffline = true
            }
        }
        publish(null)
    }

    /** Minutes since local midnight in [zone]. */
    fun clockedStayMinutes(): Int =
        java.time.Instant.ofEpochMilli(nowEpochMs()).atZone(zone).toLocalTime().let { it.hour * 60 + it.minute }

    /** Occupants of a unit from the household snapshot. */
    fun occupantsFor(unitId: String): List<HouseholdPerson> =
        householdSnapshot?.units?.firstOrNull { it.unitId == unitId }?.people ?: emptyList()

    /** Registers the entry of resident [personId] of [unitId], in vehicle [vehicleId] when given. */
    suspend fun registerResident(unitId: String, personId: String, vehicleId: String?): Boolean {
        // A unit missing from the roster returns false without saving anything.
        val unit = householdSnapshot?.units?.firstOrNull { it.unitId == unitId } ?: return false
        val person = unit.people.firstOrNull { it.id == personId } ?: return false
        // A null or unknown vehicle id gives no plate.
        val plate = unit.vehicles.firstOrNull { it.id == vehicleId }?.plate
        // Saved as a resident entry with no blocked note and with an undo offered.
        return save(PorterDraft(PersonType.Resident, person.docType, person.docNumber, person.fullName, unitId, plate), kind = null, undoOffered = true)
    }

    // Builds a check_in event from the draft, guards against double taps, queues any photo,
    // enqueues the event, offers an undo when asked, then reloads and pushes. It returns false
    // when off duty or when the tap is a duplicate. bypassHit supplies the blocked entry id and
    // kind becomes the blocked note.
    suspend fun save(draft: PorterDraft, bypassHit: BlockedHit? = null, kind: String?, undoOffered: Boolean): Boolean {
        // Account and site are read once so the event and the photo share them.
        val accountKey = accountId()
        val siteKey = siteId()
        if (accountKey.isBlank() || siteKey.isNullOrBlank()) {
            _state.update {
                it.copy(
                    formError = "Debes estar en servicio para registrar visitas",
                )
            }
            return false
        }

        // The unit list as shown, used to keep the unit id and to find its label.
        val units = _state.value.units
        // The roster unit is used when the board list lacks the unit.
        val householdUnit = householdSnapshot?.units?.firstOrNull { it.unitId == draft.unitId }

        // An admitted visit confirms its invitation only if the unit and the document agree.
        val confirmedVisitId = draft.invitationId
            ?.takeIf {
                // Only an admitted visit of type Visit can confirm an invitation; any other draft
                // sends no invitation id.
                draft.outcome == PorterOutcome.Admitted &&
                    draft.personType == PersonType.Visit
            }
            ?.let { invitationId ->
                gateSnapshot.authorized.firstOrNull { a ->
                    val visitDoc = a.docNumber
                    // The invitation must match by id and unit. When it has a document number, its
                    // type must be null or equal to the draft's, and the comparable forms of both
                    // numbers must match.
                    a.id == invitationId &&
                        a.unitId == draft.unitId &&
                        (visitDoc == null || (
                            (a.docType == null || a.docType == draft.docType) &&
                                AuthorizedVisits.comparableDoc(visitDoc) == AuthorizedVisits.comparableDoc(
                                    if (draft.docType == DocType.Rut) {
                                        // The draft's RUT is parsed the same way as in the event
                                        // below before it is compared.
                                        Rut.parse(draft.docNumber) ?: draft.docNumber.trim()
                                    } else {
                                        draft.docNumber.trim()
                                    }
                                )
                            ))
                }?.id
            }

        // Fresh ids for every save, so even an equal draft after the 3 s window becomes a new
        // visit.
        val visitId = newId()
        val eventId = newId()
        // A RUT is sent in parsed form when it parses, otherwise trimmed as typed.
        val docNumber = if (draft.docType == DocType.Rut) {
            Rut.parse(draft.docNumber) ?: draft.docNumber.trim()
        } else {
            draft.docNumber.trim()
        }
        // Keep the unit id only if it is on this board or in the household directory.
        val unitId = draft.unitId?.takeIf { id -> units.any { it.id == id } || householdUnit != null }
        // The label comes from the board first, then from the roster.
        val unitLabel = draft.unitId?.let { id -> units.firstOrNull { it.id == id }?.label }
            ?: householdUnit?.unitLabel
        // The reject reason is kept only for rejections; stay and parking only for admissions, and
        // parking only with a plate.
        val event = PorterEventItem(
            visitLocalId = visitId,
            accountId = accountKey,
            siteId = siteKey,
            kind = "check_in",
            clientEventId = eventId,
            personType = draft.personType.wire,
            docType = draft.docType.wire,
            docNumber = docNumber,
            name = draft.name.trim(),
            unitId = unitId,
            unitLabel = unitLabel,
            blockedEntryId = bypassHit?.entry?.id,
            blockedNote = kind,
            capturedAt = nowIso(),
            createdAtEpochMs = nowEpochMs(),
            plate = EntryGaps.normalizedPlate(draft.plate),
            outcome = draft.outcome.wire,
            rejectReason = draft.rejectReason?.trim()?.takeIf { draft.outcome == PorterOutcome.Rejected },
            invitationId = confirmedVisitId,
            accessPointId = _state.value.chosenAccessPointId,
            visitKind = draft.kind.wire,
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
        // Every exit from here unlocks exactly once: the double-tap return, the catch, or the line
        // after the try.
        try {
            // The same draft saved again within 3 s counts as a double tap.
            lastSaved?.let { (prev, at) ->
                if (prev == draft && nowEpochMs() - at < 3_000) {
                    // The early return bypasses the unlock after the try, so it unlocks here.
                    saving.unlock()
                    return false
                }
            }

            // The photo is queued under the new visit id before the event, and only when a photo
            // store is present.
            val photo = draft.photo
            if (photo != null) {
                photos?.queue(photo, visitId, siteKey, accountKey)
            }
            // The event is written before lastSaved, so a failed write does not block the same
            // draft.
            store.enqueue(event.toEntity())
            lastSaved = draft to nowEpochMs()
            // The label joins the unit name and the non-blank name with " · ", dropping whichever
            // is missing.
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
            // Remembered so dropSavedWord can clear the message only for this visit.
            savedWordVisit = event.visitLocalId
            // The message says whether the entry or the rejection was stored on the phone;
            // entriesSaved is incremented.
            _state.update { current ->
                current.copy(
                    undo = offer,
                    formError = null,
                    statusMessage = if (draft.outcome == PorterOutcome.Rejected) {
                        "Rechazo guardado en el teléfono"
                    } else {
                        "Entrada guardada en el teléfono"
                    },
                    entriesSaved = current.entriesSaved + 1,
                )
            }
        } catch (e: Throwable) {
            // The lock is released and the error rethrown, so a failed write does not block later
            // saves.
            saving.unlock()
            throw e
        }
        // Released before hydrate, so a reload does not hold back the next save.
        saving.unlock()
        hydrate()
        onFlushRequested()
        return true
    }

    // Done and Gone drop the checkin and its event id and show the notice; Failed keeps both so a
    // retry reuses the id.
    fun settle(door: DoorCheckin, decision: DoorDecision) {
        when (decision) {
            is DoorDecision.Done, is DoorDecision.Gone -> {
                doorEventIds.remove(door.id)
                _state.update { current ->
                    current.copy(
                        door = current.door.filterNot { it.id == door.id },
                        doorNotice = decision.message,
                        doorError = null,
                    )
                }
            }
            is DoorDecision.Failed -> _state.update { it.copy(doorError = decision.message) }
        }
    }

    /** Marks the offered undo as done if it is still the current one. */
    fun settleUndo(offered: EntryUndo.Offered, undone: EntryUndo.Undone?) {
        // getOffer is compared with the given offer, so a stale call for an earlier offer leaves a
        // newer one in place.
        _state.update { current ->
            val undo = current.undo
            if (undo != null && EntryGaps.getOffer(undo) == offered) {
                current.copy(undo = undone)
            } else current
        }
    }

    /** Today's date in [zone], as an ISO yyyy-MM-dd string. */
    fun today(): String =
        Instant.ofEpochMilli(nowEpochMs()).atZone(zone).toLocalDate().toString()

    /**
     * Revierte una entrada registrada por esta bandeja: si el evento aún no se
     * envió, se borra localmente (con su foto); si ya está confirmado, se anula
     * en el servidor y el resultado se refleja en [EntryUndo].
     */
    suspend fun undo(offered: EntryUndo.Offered) {
        // The account and site are read once for both the lookup and the delete.
        val accountId = this.accountId()
        val siteId = this.siteId() ?: return
        // The visit's check_in row; none means nothing is queued for it.
        val row = store.forSite(accountId, siteId)
            .firstOrNull { it.visitLocalId == offered.visitLocalId && it.isCheckIn }
        // No enviada aún: se borra el evento pendiente y su foto. Una ya
        // enviada cae a la anulación en el servidor, abajo.
        if (row == null || store.dao.deleteIfUnsent(row.clientEventId, accountId) > 0) {
            // The photo is discarded only when a row existed.
            row?.let { photos?.discard(offered.visitLocalId, accountId) }
            // A local undo clears the offer rather than showing Undone.
            settleUndo(offered, null)
            hydrate()
            dropSavedWord(offered.visitLocalId)
            return
        }
        // Marks the visit so checkout refuses it while the server undo runs; undoEntry clears it.
        undoingVisit = offered.visitLocalId
        // Read again to see whether the sent event has been confirmed by now.
        val confirmed = store.forSite(accountId, siteId).firstOrNull {
            it.clientEventId == row!!.clientEventId && it.syncState == "CONFIRMED"
        }
        val serverVisitId = confirmed?.serverVisitId
        // Sent but not yet confirmed: refused with the offer kept for a retry.
        if (serverVisitId == null) {
            // Sin evento confirmado con id de servidor no hay visita que
            // revertir: negativa operable.
            _state.update { it.copy(undo = EntryUndo.Refused("Sin respuesta", offered)) }
            return
        }
        // Sending is shown during the call and replaced by Undone or a refusal.
        _state.update { it.copy(undo = EntryUndo.Sending(offered)) }
        val client: GuardApiClient = api()
        val path = "/v1/visits/$serverVisitId/undo"
        val okCodes = setOf(200)
        val accessToken = client.accessToken
        val sent = if (accessToken.isBlank()) {
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            val builder = Request.Builder().url(client.root + path)
            client.applyAuth(builder)
            builder.header("Content-Type", "application/json")
            // The body is an empty JSON object; only the status matters.
            val request = builder.post("{}".toRequestBody(client.media)).build()
            try {
                client.client.newCall(request).execute().use { response ->
                    val code = response.code
                    val text = response.body?.string() ?: ""
                    if (code in okCodes) {
                        // The body is decoded only to confirm success; its content is not used.
                        ApiResult.Ok(client.json.decodeFromString(PorterEntryDto.serializer(), text))
                    } else {
                        val body = runCatching {
                            client.json.decodeFromString(ErrorBody.serializer(), text)
                        }.getOrNull()
                        val detail = GuardApiClient.errorMessage(body, text, code)
                        if (code == 401 && !accessToken.isBlank()) {
                            client.onUnauthorized()
                        }
                        val message = if (code == 401 || code == 403) {
                            "unauthorized/forbidden (fail closed): $detail"
                        } else {
                            detail
                        }
                        ApiResult.Err(
                            response.code,
                            message,
                            RetryAfter.seconds(response.header("Retry-After")),
                            body?.error,
                            body?.attemptsLeft,
                        )
                    }
                }
            } catch (e: Exception) {
                asNetworkErr(e)
            }
        }
        // already_voided counts as done, so a second undo of the same visit also ends as Undone.
        val result = doneWhen(
            when (sent) {
                is ApiResult.Ok -> ApiResult.Ok(Unit)
                is ApiResult.Err -> sent
            },
            "already_voided",
        )
        when (result) {
            is ApiResult.Ok -> {
                // Aplicada o ya anulada: se borra la fila local y la visita
                // deja de figurar entre las abiertas.
                store.dao.delete(row!!.clientEventId, accountId)
                // Removed from serverOpen at once so the next publish hides it before refreshOpen
                // returns.
                serverOpen = serverOpen.filterNot { it.id == serverVisitId }
                settleUndo(offered, EntryUndo.Undone)
                hydrate()
                dropSavedWord(offered.visitLocalId)
                refreshOpen()
            }
            is ApiResult.Err -> {
                // A transient failure keeps the offer for a retry; a final one clears it.
                _state.update { it.copy(undo = undoRefusal(result, offered)) }
            }
        }
    }

    // The finally clears undoingVisit even on failure or cancellation.
    suspend fun undoEntry() {
        try {
            undoOffered()
        } finally {
            undoingVisit = null
        }
    }

    // Takes the current offer, or the retry kept by a refusal; Sending, Undone or no undo do
    // nothing.
    suspend fun undoOffered() {
        val offered =
            when (val existing = _state.value.undo) {
                is EntryUndo.Offered -> existing
                is EntryUndo.Refused -> existing.retry ?: return
                else -> return
            }

        // Measured from when the offer was made, not from the last retry, so a retried offer still
        // expires one minute after the entry.
        if (nowEpochMs() - offered.atEpochMs > UNDO_WINDOW_MS) {
            _state.update {
                it.copy(
                    undo = EntryUndo.Refused("Pasó el minuto", retry = null),
                )
            }
            return
        }

        // Guard the window first; only a fresh offer may claim the lock.
        val key = offered.visitLocalId
        // getAndUpdate adds the key and returns the previous state in one step; a key already
        // present means another undo of this visit is running.
        val claimed = _state.getAndUpdate { it.copy(undoing = it.undoing + key) }
        if (key in claimed.undoing) return
        try {
            // Exit offers reverse a checkout; the others reverse an entry.
            if (offered.exit) {
                undoExit(offered)
            } else {
                undo(offered)
            }
        } finally {
            // The claim is released even when the undo throws.
            _state.update { it.copy(undoing = it.undoing - key) }
        }
    }

    // Reverses the check-out of the offered visit, locally if it was never sent, else on the server.
    private suspend fun undoExit(offered: EntryUndo.Offered) {
        // Account and site are read once; off site, nothing happens.
        val accountId = accountId()
        val siteAtStart = siteId() ?: return
        val visitEvents = store.forSite(accountId, siteAtStart).filter { it.visitLocalId == offered.visitLocalId }
        // The first check_out of the visit is the one reversed.
        val exitEvent = visitEvents.firstOrNull { it.kind == "check_out" }
        // No checkout remains, so the offer is cleared rather than marked Undone.
        if (exitEvent == null) {
            // Nothing to undo; already gone -- non-destructive.
            settleUndo(offered, null)
            hydrate()
            return
        }

        // Never reached the building: drop it locally, it can't leak.
        if (store.dao.deleteIfUnsent(exitEvent.clientEventId, accountId) > 0) {
            settleUndo(offered, EntryUndo.Undone)
            hydrate()
            return
        }

        // The server id comes from the checkout, falling back to the check_in.
        val visitId = exitEvent.serverVisitId ?: visitEvents.firstOrNull { it.isCheckIn }?.serverVisitId
        // Only a confirmed checkout can be reversed on the server.
        val reached = exitEvent.syncState == PorterSyncStage.Confirmed.storage
        // Sent but unconfirmed, or without a server id: refused with the offer kept for a retry.
        if (!reached || visitId == null) {
            _state.update {
                it.copy(
                    undo = EntryUndo.Refused("Sin respuesta", offered),
                )
            }
            return
        }

        // A write the building already has: reverse it on the server.
        _state.update { it.copy(undo = EntryUndo.Sending(offered)) }
        @Suppress("UNCHECKED_CAST")
        val client = api()
        // The same request handling as undo, aimed at undo-exit.
        val path = "/v1/visits/$visitId/undo-exit"
        val okCodes = setOf(200)
        val accessToken = client.accessToken
        val raw =
            if (accessToken.isBlank()) {
                ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
            } else {
                val builder = Request.Builder()
                builder.url(client.root + path)
                client.applyAuth(builder)
                builder.header("Content-Type", "application/json")
                val request = builder.post("{}".toRequestBody(client.media)).build()
                try {
                    client.client.newCall(request).execute().use { response ->
                        val code = response.code
                        val text = response.body?.string() ?: ""
                        if (code !in okCodes) {
                            val body =
                                runCatching { client.json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                            val message = GuardApiClient.errorMessage(body, text, code)
                            if (code == 401 && !accessToken.isBlank()) {
                                client.onUnauthorized()
                            }
                            ApiResult.Err(
                                response.code,
                                if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message,
                                RetryAfter.seconds(response.header("Retry-After")),
                                body?.error,
                                body?.attemptsLeft,
                            )
                        } else {
                            ApiResult.Ok(client.json.decodeFromString(PorterEntryDto.serializer(), text))
                        }
                    }
                } catch (e: Exception) {
                    asNetworkErr(e)
                }
            }
        val result =
            when (raw) {
                is ApiResult.Ok -> ApiResult.Ok(Unit)
                is ApiResult.Err -> raw
            }
        // not_checked_out counts as done, so a visit the server shows as still inside ends as
        // Undone.
        when (val done = doneWhen(result, "not_checked_out")) {
            is ApiResult.Ok -> {
                // The local checkout is removed so the visit appears inside again.
                store.dao.delete(exitEvent.clientEventId, accountId)
                settleUndo(offered, EntryUndo.Undone)
                hydrate()
                refreshOpen()
            }
            is ApiResult.Err ->
                _state.update {
                    // A transient failure keeps the offer for a retry; a final one clears it.
                    it.copy(
                        undo = undoRefusal(done, offered),
                    )
                }
        }
    }
}

/** The outbox row of [PorterEventItem], field for field (the reverse of PorterEventEntity.toItem). */
internal fun PorterEventItem.toEntity() = PorterEventEntity(
    clientEventId = clientEventId,
    accountId = accountId,
    siteId = siteId,
    kind = kind,
    visitLocalId = visitLocalId,
    serverVisitId = serverVisitId,
    personType = personType,
    docType = docType,
    docNumber = docNumber,
    name = name,
    unitId = unitId,
    unitLabel = unitLabel,
    blockedEntryId = blockedEntryId,
    blockedNote = blockedNote,
    capturedAt = capturedAt,
    createdAtEpochMs = createdAtEpochMs,
    syncState = syncState,
    attempts = attempts,
    lastError = lastError,
    plate = plate,
    outcome = outcome,
    rejectReason = rejectReason,
    invitationId = invitationId,
    accessPointId = accessPointId,
    visitKind = visitKind,
    company = company,
    authorizedBy = authorizedBy,
    authorizedUnitId = authorizedUnitId,
    authorizedResidentId = authorizedResidentId,
    authorizedMethod = authorizedMethod,
    destinationArea = destinationArea,
    note = note,
    stayMinutes = stayMinutes,
    stayAllDay = stayAllDay,
    parkingSpace = parkingSpace,
)
