package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.outbox.PorterEventItem
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class PorteriaViewModel(
    private val accountId: () -> String,
    private val siteId: () -> String?,
    private val nowEpochMs: () -> Long,
    private val zone: ZoneId,
) {

    private val _state = MutableStateFlow(PorteriaUiState())
    val state: StateFlow<PorteriaUiState> = _state.asStateFlow()

    private var gateSnapshot: GateSnapshot = GateSnapshot()
    private var blockedList: BlockedListSnapshot? = null
    private var history: GateHistory? = null
    private var householdSnapshot: HouseholdSnapshot? = null
    private val book = KnownVisitorBook(nowEpochMs)
    /** Eventos locales del outbox. */
    private var localEvents: List<PorterEventItem> = emptyList()
    /** Visitas que ya estaban confirmadas antes de la última lectura del servidor. */
    private var confirmedBeforeRead: Set<String> = emptySet()
    private var openOffline: Boolean = false
    private var serverOpenAt: String? = null
    private var todayOffline: Boolean = false
    private var trustedSiteId: String? = null
    private var visitorParking: Int = 0

    /**
     * Recalcula todo el estado de la pantalla a partir de los eventos locales y de lo
     * último que trajo el servidor. [freshUnits] reemplaza las unidades si viene.
     */
    fun publish(freshUnits: List<SiteUnit>? = null) {
        val acct = accountId()
        val site = siteId().orEmpty()
        // A null freshUnits keeps the units already on screen.
        val units = freshUnits ?: _state.value.units
        val live = liveOpen()
        // The live read, when present, replaces the snapshot's open visits.
        val serverInside = live ?: gateSnapshot.open?.visits.orEmpty()
        // Without a live read this set is empty, so closedElsewhere can never be true and
        // confirmed entries are not hidden on stale data.
        val confirmed = if (live != null) confirmedBeforeRead else emptySet()
        val householdUnits = householdSnapshot?.units.orEmpty()
        val inside = if (site.isBlank()) {
            emptyList()
        } else {
            // Solo los eventos de esta cuenta en este predio.
            val events = localEvents.filter { !acct.isBlank() && it.accountId == acct && it.siteId == site }
            buildList {
                // Visitas del servidor que ya tienen un evento local asociado.
                val exitedServer = LinkedHashSet<String>()
                val openById = serverInside.associateBy { it.id }
                val serverJoyous = serverInside.asSequence()
                    .filter { it.siteId == site }
                    .map { it.id }
                    .toSet()
                val extends = events.filter { it.isExtend }

                for ((id, group) in events.groupBy { it.visitLocalId }) {
                    // When several check-ins share one local id, only the newest by
                    // createdAtEpochMs counts, and likewise for check-outs.
                    val applied = group.filter { it.kind == "check_in" }.maxByOrNull { it.createdAtEpochMs }
                    // The id of a rejected entry was still recorded above, so the server's open
                    // copy of that visit is hidden too.
                    if (applied != null && applied.isRejected) {
                        // Una entrada rechazada no queda adentro.
                        applied.serverVisitId?.let(exitedServer::add)
                        continue
                    }
                    val checkout = group.filter { it.kind == "check_out" }
                        .maxByOrNull { it.createdAtEpochMs }
                    applied?.serverVisitId?.let(exitedServer::add)
                    checkout?.serverVisitId?.let(exitedServer::add)
                    // A confirmed exit drops the row. Its ids are already in exitedServer, so the
                    // server row is dropped as well.
                    if (checkout?.syncState == "CONFIRMED") continue
                    val exitPending = checkout != null && PorterSyncStage.isOpen(checkout.syncState)
                    val hasPendingExtend = group.any {
                        it.isExtend && PorterSyncStage.isOpen(it.syncState)
                    }
                    val serverVisitId = applied?.serverVisitId ?: checkout?.serverVisitId
                    // Entrada confirmada que el servidor ya no lista como abierta: salió por otro lado.
                    val closedElsewhere =
                        !exitPending && !hasPendingExtend && applied != null &&
                            applied.syncState == "CONFIRMED" &&
                            serverVisitId in confirmed && serverVisitId !in serverJoyous
                    if (closedElsewhere) continue
                    // A group holding only other kinds of event, such as extends, produces no row.
                    val head = applied ?: checkout ?: continue
                    val serverExit = serverVisitId?.let { openById[it] }?.expectedExitAt
                    val exitError = checkout
                        ?.takeIf { it.syncState == "ATTENTION" }
                        ?.let {
                            // El código del error va antes del primer ':'.
                            val verdict = it.lastError.orEmpty().substringBefore(':').trim()
                            // Keeps the last word before the first ':', or all of it when there is
                            // no space. For example, "x entry_voided: detail" gives
                            // "entry_voided".
                            when (verdict.substringAfterLast(' ', verdict)) {
                                "entry_voided" -> "Un supervisor anuló esta entrada. La salida no quedó registrada."
                                "entry_rejected" -> "Esta entrada fue rechazada. La salida no quedó registrada."
                                else -> "El servidor no registró la salida. Avisa a tu supervisor."
                            }
                        }
                    // Shown only when the entry carries both the note and the blocked entry id.
                    val blockedNote =
                        if (applied?.blockedNote != null && applied.blockedEntryId != null) applied.blockedNote else null
                    val docKey = DocType.fromWire(head.docType)?.let { KnownVisitors.documentId(it, head.docNumber) }
                    val entryError = if (applied != null && applied.syncState == "ATTENTION") {
                        val refusal = PassRefusal.fromText(applied.lastError)
                        // A recognized refusal shows its own wording, otherwise the raw error
                        // text.
                        if (refusal != null) refusal.words else applied.lastError
                    } else {
                        null
                    }
                    // Sin hora de salida del servidor, vence seis horas después de entrar.
                    val counted = applied?.capturedAt ?: head.capturedAt
                    // The server's expected exit wins. Otherwise an entry captured at 10:00 is due
                    // at 16:00.
                    val dueAt = VisitDeadline.parse(serverExit)
                        ?: VisitDeadline.parse(counted)?.plus(Duration.ofHours(6L))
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
                    if (live.siteId == site &&
                        live.exitedAt == null &&
                        live.id !in exitedServer
                    ) {
                        val docNumber = live.docNumber.orEmpty()
                        // Same rule as local rows, counted from the server's enteredAt.
                        val dueAt = VisitDeadline.parse(live.expectedExitAt)
                            ?: VisitDeadline.parse(live.enteredAt)?.plus(Duration.ofHours(6L))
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
        val invited = localEvents
            .filter {
                it.isCheckIn && it.siteId == site &&
                    !acct.isBlank() && it.accountId == acct &&
                    !it.invitationId.isNullOrBlank()
            }
            .associateBy { it.invitationId!! }
        val authorized = gateSnapshot.authorized.mapNotNull { visit ->
            val until = AuthorizedVisits.epochMs(visit.validUntil)
            val from = AuthorizedVisits.epochMs(visit.validFrom)
            val queued = invited[visit.id]
            // Branch order matters. An invitation already used by a local check-in stays listed as
            // Queued even after validUntil. A null validFrom or validUntil counts as open-ended,
            // and a validUntil equal to now counts as expired.
            when {
                queued != null -> AuthorizedVisitRow(
                    visit,
                    AuthorizedVisitState.Queued,
                    PorterSyncStage.fromStorage(queued.syncState),
                )
                until != null && until <= nowMs -> null
                from != null && from > nowMs -> AuthorizedVisitRow(visit, AuthorizedVisitState.NotYet, null)
                else -> AuthorizedVisitRow(visit, AuthorizedVisitState.Ready, null)
            }
        }.sortedBy { it.state }

        // Cuaderno de visitantes conocidos, solo si es de esta cuenta y este predio.
        val held = book.held?.takeIf { it.account == acct && it.site == site }
        // Entries older than RETENTION are left out, measured against the book's clock.
        val recentBook = (held?.byDocument?.values ?: emptyList())
            .filter { book.nowEpochMs() - it.lastEnteredAtMs <= KnownVisitorBook.RETENTION.toMillis() }
            .sortedByDescending { it.lastEnteredAtMs }
        val frequent = recentBook.filter { it.frequent }

        // Sugerencias sin repetir documentos que ya están adentro.
        val taken = inside.mapNotNullTo(LinkedHashSet<String>()) { it.docKey }
        val expected = authorized
            .filter { it.state == AuthorizedVisitState.Ready && it.visit.fromDesk }
            .map { it.visit }
            .filter { visit ->
                val key = visit.docNumber?.let { KnownVisitors.documentId(visit.docType ?: DocType.Rut, it) }
                // A visit without a document number is always kept. A missing docType is treated
                // as Rut.
                key == null || taken.add(key)
            }
            .map { Suggestion.Expected(it.id, it.visitorName, it.unitLabel) }
        val frequentSuggestions = frequent
            .filter { !it.name.isBlank() }
            .filter { entry ->
                val key = KnownVisitors.documentId(entry.docType, entry.docNumber)
                key != null && taken.add(key)
            }
            .map { Suggestion.Frequent(it.docType, it.docNumber, it.name.trim(), it.unitLabel) }
        // Frequent visitors come before expected visits, and at most six suggestions are shown in
        // all.
        val suggestions = (frequentSuggestions + expected).take(6)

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
            // Unlike recentDrafts, this count covers every site of the account.
            val drafts = localEvents.count {
                !acct.isBlank() && it.accountId == acct && PorterSyncStage.isOpen(it.syncState)
            }
            val now = Instant.ofEpochMilli(nowEpochMs())
            val blockedEntries = blockedList?.entries.orEmpty()
                .filter { BlockedMatcher.isActive(it, now) }
                .sortedWith(compareBy<BlockedEntry> { it.name }.thenBy { it.docNumber })
            val accessPoints = gateSnapshot.accessPoints
            val chosen = gateSnapshot.chosenAccessPointId
            // El punto elegido, o el único si hay uno solo.
            val accessPointId = accessPoints.firstOrNull { it.id == chosen }?.id
                ?: accessPoints.singleOrNull()?.id
            // Rebuilt from inside alone because taken now also holds the suggestion documents,
            // which must not hide known RUTs.
            val insideKeys = inside.mapNotNullTo(LinkedHashSet<String>()) { it.docKey }
            val knownRuts = recentBook
                .filter { it.docType == DocType.Rut && !it.name.isBlank() && Rut.isValid(it.docNumber) }
                .filter { KnownVisitors.documentId(DocType.Rut, it.docNumber) !in insideKeys }
                .sortedWith(compareBy<BookEntry> { it.name }.thenBy { it.docNumber })
            // Entradas de hoy según la zona horaria del predio.
            val todayWire = today()
            // The day snapshot is used only when it is for today. Each visit is then checked again
            // by enteredAt in the site's zone, and an unparseable time drops it.
            val todayVisits = gateSnapshot.day?.takeIf { it.day == todayWire }?.visits.orEmpty()
                .filter { visit ->
                    runCatching {
                        OffsetDateTime.parse(visit.enteredAt).atZoneSameInstant(zone).toLocalDate().toString()
                    }.getOrNull() == todayWire
                }
            val todayRows = EntryGaps.rows(
                localEvents,
                todayVisits,
                acct,
                site,
                householdSnapshot?.units.orEmpty(),
            ) { event ->
                Instant.ofEpochMilli(event.createdAtEpochMs).atZone(zone).toLocalDate().toString() == todayWire
            }
            // Visitas abiertas o con movimiento dentro de la ventana reciente.
            val since = Instant.ofEpochMilli(nowEpochMs()).minus(RECENT_WINDOW)
            // && binds tighter than ||. A visit is kept when it is still open and neither rejected
            // nor voided, or when any of its entry, exit or close times falls inside the window.
            val recentVisits = gateSnapshot.day?.visits.orEmpty().filter { visit ->
                visit.exitedAt == null && visit.closedAt == null && !visit.rejected && !visit.voided ||
                    EntryGaps.recent(visit.enteredAt, since) ||
                    EntryGaps.recent(visit.exitedAt, since) ||
                    EntryGaps.recent(visit.closedAt, since)
            }
            val recentRows = EntryGaps.rows(
                localEvents,
                recentVisits,
                acct,
                site,
                householdSnapshot?.units.orEmpty(),
            ) { event ->
                Instant.ofEpochMilli(event.createdAtEpochMs).isAfter(since)
            }
            val todayFetchedAt = gateSnapshot.day?.takeIf { it.day == today() }?.fetchedAt
            val history = this.history?.let { current ->
                GateHistory(
                    current.ask,
                    current.window,
                    current.bands,
                    current.read.map { visits ->
                        EntryGaps.rows(localEvents, visits, acct, site, householdSnapshot?.units.orEmpty()) { true }
                    },
                )
            }
            state0.copy(
                units = units,
                unitsWarning = when {
                    // The previous warning stays unless at least one unit is active, which clears
                    // it.
                    units.isNullOrEmpty() -> state0.unitsWarning
                    units.any { it.active } -> null
                    else -> state0.unitsWarning
                },
                inside = inside,
                visitorParking = if (trustedSiteId == site) visitorParking else 0,
                recentDrafts = recentDrafts,
                drafts = drafts,
                blockedCount = blockedList?.entries?.size,
                blockedFetchedAt = blockedList?.fetchedAt,
                blockedEntries = blockedEntries,
                accessPoints = accessPoints,
                accessPointId = accessPointId,
                authorized = authorized,
                suggestions = suggestions,
                knownRuts = knownRuts,
                householdUnits = householdSnapshot?.units.orEmpty(),
                householdFetchedAt = householdSnapshot?.fetchedAt,
                householdCanEdit = householdSnapshot?.canEdit == true,
                todayRows = todayRows,
                recentRows = recentRows,
                todayFetchedAt = todayFetchedAt,
                todayOffline = todayOffline,
                serverOpenAt = if (live != null) this.serverOpenAt else gateSnapshot.open?.fetchedAt,
                openOffline = openOffline,
                history = history,
            )
        }
    }
}
