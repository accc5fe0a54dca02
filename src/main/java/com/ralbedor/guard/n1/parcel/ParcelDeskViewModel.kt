/*
 * Builds the parcel desk screen state by merging three sources: events queued locally in the
 * outbox store, the server's at-desk list for the current site, and an on-disk copy of recently
 * handed receipts. Receiving and collecting only write an event to the store, reload local state
 * through hydrate and then request a flush. Voiding posts straight to the server and then
 * refetches the desk. hydrate, refreshAtDesk and refreshHanded set private fields and normally end
 * in publish, which rebuilds the whole StateFlow value from them. The at-desk list counts as
 * trusted only for the site it was fetched for, and changes to the handed copy go through a mutex.
 */
package com.ralbedor.guard.n1.parcel

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.ParcelDto
import com.ralbedor.guard.n1.api.ParcelVoidRequest
import com.ralbedor.guard.n1.api.ParcelsResponse
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.notices.NoticeStore
import com.ralbedor.guard.n1.outbox.ParcelEventEntity
import com.ralbedor.guard.n1.outbox.ParcelEventItem
import com.ralbedor.guard.n1.outbox.ParcelEventOutboxRepository
import com.ralbedor.guard.n1.porter.GateHistory
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.time.ChileTime
import java.io.File
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * ViewModel del mostrador de encomiendas.
 *
 * Las recepciones y retiros se guardan como eventos en la cola local y la
 * outbox los envía. La pantalla se arma con esos eventos, las encomiendas que
 * el servidor informa en el mostrador y la copia en disco de los recibos
 * entregados del día.
 */
class ParcelDeskViewModel(
    private val store: ParcelEventOutboxRepository,
    private val units: NoticeStore,
    val api: () -> GuardApiClient,
    private val accountId: () -> String,
    private val siteId: () -> String?,
    /**
     * Pide a la outbox un drenaje; se llama cuando el evento ya quedó
     * guardado en la cola local.
     */
    private val onFlushRequested: () -> Unit,
    private val nowIso: () -> String,
    internal val nowEpochMs: () -> Long,
    private val handedCache: ParcelHandedCache,
    /** Sitio EN SERVICIO (el que importa para el corte del día). */
    val dutySiteId: () -> String?,
    private val newId: () -> String = { java.util.UUID.randomUUID().toString() },
    val zone: ZoneId = ChileTime.ZONE,
) {
    // Single screen state. publish rebuilds all its lists, while register and setError change only
    // the form error and the received counter.
    private val _state = MutableStateFlow(ParcelUiState())
    val state: StateFlow<ParcelUiState> = _state.asStateFlow()

    // Events that hydrate loaded for the current account and site. publish filters them again by
    // account and site before building rows.
    internal var localEvents: List<ParcelEventItem> = emptyList()
    // Units from the NoticeStore cache for the current site. register reloads them when the list
    // is empty, because an empty list rejects every receipt.
    private var cachedUnits: List<SiteUnit> = emptyList()

    /** Copia local de los recibos ya entregados de hoy (cache offline). */
    private var handedCopy: ParcelHandedDay? = null

    // ── Encomiendas en el mostrador (GET .../parcels?status=at_desk) ──
    private var serverAtDesk: List<ParcelServerRow> = emptyList()
    /** Ids de servidor de las recepciones confirmadas al momento de pedir el mostrador. */
    private var confirmedWhenAsked: Set<String> = emptySet()

    // Si [serverAtDesk] vino de una respuesta correcta para [trustedSiteId].
    private var atDeskTrusted: Boolean = false
    // Site that the trusted at-desk list belongs to. hydrate resets it to null whenever siteId()
    // no longer matches.
    private var trustedSiteId: String? = null

    // Cleared together with the handed copy, and publish copies it into the state. historyRequest
    // is incremented on every clear.
    var history: GateHistory<*>? = null
    val historyRequest = AtomicLong()

    /** Serializa los cambios a la copia de recibos entregados (disco y memoria). */
    private val handedLock = Mutex()

    // Set to true after any failed handed fetch and back to false after a successful one, then
    // shown in the state.
    private var handedOffline = false

    /** Lee la copia del día guardada en {siteId}.json; null si falta o no se puede leer. */
    private fun loadHandedCopy(siteId: String?): ParcelHandedDay? {
        // A null or blank site returns null, so no file named only ".json" is ever read.
        if (siteId.isNullOrBlank()) return null
        val file = File(handedCache.storeDir, "$siteId.json")
        if (!file.isFile) return null
        // Any read or decode exception becomes null, so a corrupt file is treated like a missing
        // one.
        return runCatching {
            handedCache.json.decodeFromString(StoredDay.serializer(), file.readText())
        }.getOrNull()?.let { stored ->
            ParcelHandedDay(
                day = stored.day,
                fetchedAt = stored.fetchedAt,
                rows = stored.rows.map {
                    // Every row read from disk gets the Confirmed stage, because only server
                    // answers are written to this cache.
                    ParcelHandedRow(it.key, it.unitLabel, it.collectorName, it.collectedAt, PorterSyncStage.Confirmed, it.voided)
                },
            )
        }
    }

    /** Borra la copia de entregados del disco y de memoria. El llamador tiene [handedLock]. */
    private suspend fun clearHanded() {
        // Deletes every file in the store directory, not just one site's. If listFiles returns
        // null, for example when the directory is missing, nothing happens.
        handedCache.storeDir.listFiles()?.forEach { dayFile -> dayFile.delete() }
        handedCopy = null
        history = null
        historyRequest.incrementAndGet()
    }

    /** Olvida la copia de recibos entregados y vuelve a pintar. */
    suspend fun forgetHanded() {
        handedLock.withLock {
            clearHanded()
        }
        publish()
    }

    /**
     * Trae del servidor los recibos del sitio en servicio desde
     * [RECENT_WINDOW] y los guarda en disco. Si el sitio en servicio cambió
     * mientras tanto, no toca nada. Un 401/403 borra la copia; cualquier
     * error deja la pantalla marcada como sin conexión.
     */
    suspend fun refreshHanded() {
        // Uses the duty site rather than siteId(). With no duty site, the method returns without
        // fetching or publishing.
        val stableSiteId = dutySiteId() ?: return
        // Start of the window. For example, with now at 90,000,000 ms, fetchedFrom is 90,000,000 −
        // 86,400,000 = 3,600,000 ms since the epoch.
        val fetchedFrom = Instant.ofEpochMilli(nowEpochMs()).minus(RECENT_WINDOW)
        val path = "/v1/sites/$stableSiteId/parcels?activity=true&from=" +
            URLEncoder.encode(fetchedFrom.toString(), Charsets.UTF_8.name())
        // The blocking request runs before the lock is taken, so the mutex is never held during
        // network I/O.
        val result = fetchParcels(path)
        handedLock.withLock {
            // Guard: si el sitio cambió mientras esto estaba en vuelo, no se
            // pisa el cache del sitio NUEVO con una respuesta vieja.
            if (dutySiteId() != stableSiteId) {
                // Leaves the cache, the offline flag and the screen untouched, and publish is not
                // called on this path.
                return
            }
            when (result) {
                is ApiResult.Ok -> {
                    // The day label comes from today(), which uses the configured zone, not the
                    // device default.
                    val day = ParcelHandedDay(
                        day = today(),
                        fetchedAt = nowIso(),
                        rows = result.value.asSequence()
                            .filter { it.siteId == stableSiteId }
                            .mapNotNull { row ->
                                val collectedAt = row.collectedAt ?: return@mapNotNull null
                                // A row is dropped when collectedAt is null, fails to parse as an
                                // offset date-time, or falls before fetchedFrom. Rows from other
                                // sites were already filtered out above.
                                val at = runCatching { OffsetDateTime.parse(collectedAt).toInstant() }.getOrNull()
                                    ?: return@mapNotNull null
                                if (at.isBefore(fetchedFrom)) {
                                    null
                                } else {
                                    // A null collector name is stored as an empty string. The
                                    // voided flag is true only when the status is exactly
                                    // "voided".
                                    ParcelHandedRow(
                                        row.id,
                                        row.unitLabel,
                                        row.collectorName ?: "",
                                        collectedAt,
                                        PorterSyncStage.Confirmed,
                                        row.status == "voided",
                                    )
                                }
                            }
                            .toList(),
                    )
                    // The disk write happens before the in-memory swap, and both happen under
                    // handedLock.
                    handedCache.save(stableSiteId, day)
                    handedCopy = day
                    handedOffline = false
                }
                is ApiResult.Err -> {
                    // A 401 or 403 deletes all cached handed files. Any other error keeps the
                    // previous copy but still marks the screen offline.
                    if (result.status == 401 || result.status == 403) clearHanded()
                    handedOffline = true
                }
            }
        }
        publish()
    }

    /**
     * Carga el estado local (offline-first): nunca depende de la red.
     */
    suspend fun hydrate() {
        val account = accountId()
        // A null site becomes "". A blank site therefore clears the at-desk trust, because
        // trustedSiteId is then either null or a real id.
        val stableSiteId = siteId().orEmpty()
        if (stableSiteId != trustedSiteId) {
            // Cambió el sitio: la lista del mostrador era de OTRO.
            atDeskTrusted = false
            serverAtDesk = emptyList()
            trustedSiteId = null
        }
        // With a blank account or site, the store is never queried and the event list becomes
        // empty.
        localEvents = if (account.isBlank() || stableSiteId.isBlank()) emptyList() else {
            store.forSite(account, stableSiteId)
        }
        cachedUnits = if (stableSiteId.isBlank()) emptyList() else units.cached(stableSiteId)
        // The handed copy is reloaded from disk on every hydrate, replacing whatever refreshHanded
        // last kept in memory.
        handedCopy = loadHandedCopy(stableSiteId.ifBlank { null })
        publish()
    }

    /** Arma el estado de pantalla con los eventos locales, el mostrador y la copia de entregados. */
    fun publish() {
        val account = accountId()
        val site = siteId() ?: ""
        _state.update { current ->
            val trusted = atDeskTrusted && trustedSiteId == site
            val confirmed = if (trusted) confirmedWhenAsked else null

            val pending: List<ParcelPendingRow> = if (site.isBlank()) {
                emptyList()
            } else {
                val mine = localEvents.filter {
                    account.isNotBlank() && it.accountId == account && it.siteId == site
                }
                // Collects the server ids already covered by local events, so the loop over
                // serverAtDesk further down does not add them a second time.
                val seenServerIds = LinkedHashSet<String>()
                // Server rows of this site whose notice has a non-blank readAt. These feed the
                // noticeRead flag of local rows.
                val noticeReadIds = serverAtDesk.asSequence()
                    .filter { it.siteId == site && !it.notice?.readAt.isNullOrBlank() }
                    .map { it.id }
                    .toSet()
                val atDeskIds = serverAtDesk.asSequence()
                    .filter { it.siteId == site && it.status == "at_desk" }
                    .map { it.id }
                    .toSet()
                val rows = ArrayList<ParcelPendingRow>()
                // Groups events by local parcel id. Within a group, the newest receive and the
                // newest collect are chosen by createdAtEpochMs.
                for ((key, events) in mine.groupBy { it.parcelLocalId }) {
                    val receive = events.filter { it.isReceive() }.maxByOrNull { it.createdAtEpochMs }
                    val collect = events.filter { it.isCollect() }.maxByOrNull { it.createdAtEpochMs }
                    // Ids are recorded before the skip checks below, so a parcel hidden here is
                    // also kept out of the server-only rows.
                    receive?.serverParcelId?.let { seenServerIds.add(it) }
                    collect?.serverParcelId?.let { seenServerIds.add(it) }
                    // Retiro ya confirmado: la encomienda salió del mostrador.
                    if (collect != null && collect.syncState == "CONFIRMED") continue
                    // An open collect, meaning not yet confirmed, keeps the parcel on the desk
                    // even if the server has already dropped it.
                    val collectOpen = collect != null && PorterSyncStage.isOpen(collect.syncState)
                    val serverParcelId = receive?.serverParcelId ?: collect?.serverParcelId
                    // Recepción confirmada al pedir que el servidor ya no tiene en el mostrador.
                    if (confirmed != null && !collectOpen && receive != null && receive.syncState == "CONFIRMED" &&
                        !serverParcelId.isNullOrBlank() && serverParcelId !in atDeskIds &&
                        serverParcelId in confirmed
                    ) {
                        continue
                    }
                    // The receive event is the base row; a group with only a collect uses the
                    // collect. A group with neither is skipped.
                    val base = receive ?: collect ?: continue
                    val noticeRead = !serverParcelId.isNullOrBlank() && serverParcelId in noticeReadIds
                    val capturedAt = receive?.capturedAt ?: base.capturedAt
                    // The stage comes from the receive when there is one, otherwise from the
                    // collect's own sync state.
                    val stage = PorterSyncStage.fromStorage(receive?.syncState ?: base.syncState)
                    val collectStage = collect?.let { PorterSyncStage.fromStorage(it.syncState) }
                    // Only these two collect errors reach the row; any other lastError is shown as
                    // null.
                    val lastError = collect?.lastError?.takeIf {
                        it == "Ya fue entregada" || it == "El servidor rechaz\u00f3 esta entrega"
                    }
                    val courierSummary = CourierBook.summary(
                        base.courierCompany,
                        base.courierCompanyOther,
                        base.courierName,
                        base.courierRefused,
                    )
                    val recipientSummary = RecipientBook.summary(
                        base.unitLabel,
                        base.labelRecipientName,
                        null,
                        base.matchedPersonId != null,
                    )
                    // Flags a parcel whose label name was not matched to a person. This is judged
                    // locally by a null matchedPersonId.
                    val unmatchedName = base.labelRecipientName != null && base.matchedPersonId == null
                    rows.add(
                        ParcelPendingRow(
                            key, key, serverParcelId, base.unitLabel, base.carrier, base.tracking, capturedAt,
                            stage, collectStage, lastError, base.unitId, noticeRead, courierSummary,
                            base.courierRefused, recipientSummary, unmatchedName,
                        ),
                    )
                }
                // Adds parcels that the server has at the desk for this site and that no local
                // event covers. The "server:" key prefix keeps them apart from local parcel ids.
                for (row in serverAtDesk) {
                    if (row.siteId == site && row.status == "at_desk" && row.id !in seenServerIds) {
                        val noticeRead = !row.notice?.readAt.isNullOrBlank()
                        val courierSummary = CourierBook.summary(
                            row.courierCompany,
                            row.courierCompanyOther,
                            row.courierName,
                            row.courierRefused,
                        )
                        val recipientSummary = RecipientBook.summary(
                            row.unitLabel,
                            row.labelRecipientName,
                            row.matchedPersonName,
                            row.matchedPersonName != null,
                        )
                        val unmatchedName = row.labelRecipientName != null && row.matchedPersonName == null
                        rows.add(
                            ParcelPendingRow(
                                "server:" + row.id, row.id, row.id, row.unitLabel, row.carrier, row.tracking,
                                row.receivedAt, PorterSyncStage.Confirmed, null, null, row.unitId, noticeRead,
                                courierSummary, row.courierRefused, recipientSummary, unmatchedName,
                            ),
                        )
                    }
                }
                // Newest first, comparing capturedAt as plain strings.
                rows.sortedByDescending { it.capturedAt }
            }

            // Counts open events of the account across every site, not only the current one.
            val openCount = localEvents.count {
                account.isNotBlank() && it.accountId == account && PorterSyncStage.isOpen(it.syncState)
            }

            // Courier sightings use server rows only while the desk list is trusted for this site.
            val server = if (trusted) serverAtDesk else emptyList()
            // Local receipts that carry a courier RUT or company. These are not filtered by
            // account or site.
            val localReceives = localEvents.filter {
                it.isReceive() && (it.courierRut != null || it.courierCompany != null)
            }
            // Server rows whose id matches a local receipt are skipped, so one delivery is not
            // counted twice.
            val localServerIds = localReceives.mapNotNull { it.serverParcelId }.toSet()
            val localSightings = localReceives.map {
                CourierSighting(
                    it.courierRut?.let { rut -> Rut.parse(rut) },
                    it.courierName,
                    CourierCompany.fromWire(it.courierCompany),
                    it.courierCompanyOther,
                    it.createdAtEpochMs,
                )
            }
            val serverSightings = server
                .filter { it.id !in localServerIds && (it.courierRut != null || it.courierCompany != null) }
                .map { row ->
                    val seenAt = runCatching { Instant.parse(row.receivedAt).toEpochMilli() }.getOrDefault(0L)
                    CourierSighting(
                        row.courierRut?.let { rut -> Rut.parse(rut) },
                        row.courierName,
                        CourierCompany.fromWire(row.courierCompany),
                        row.courierCompanyOther,
                        seenAt,
                    )
                }
            val couriers = serverSightings + localSightings

            // Same 24-hour window as refreshHanded, but measured from the time of this publish.
            val from = Instant.ofEpochMilli(nowEpochMs()).minus(RECENT_WINDOW)
            val handed: List<ParcelHandedRow> = if (site.isBlank()) {
                emptyList()
            } else {
                val fromMs = from.toEpochMilli()
                // Cached rows older than the window drop out. An unparsable collectedAt maps to 0,
                // which is always before fromMs.
                val recent = (handedCopy?.rows ?: emptyList()).filter { row ->
                    runCatching { OffsetDateTime.parse(row.collectedAt).toInstant().toEpochMilli() }
                        .getOrDefault(0L) >= fromMs
                }
                val recentKeys = recent.map { it.key }.toSet()
                val localHanded = localEvents.asSequence()
                    .filter { account.isNotBlank() && it.accountId == account && it.siteId == site }
                    .filter { it.createdAtEpochMs >= fromMs }
                    .filter { it.serverParcelId !in recentKeys }
                    .filter { it.isCollect() }
                    .map {
                        // Local handed rows keep their own sync stage and are never marked voided.
                        ParcelHandedRow(
                            it.parcelLocalId,
                            it.unitLabel,
                            it.collectorName ?: "",
                            it.capturedAt,
                            PorterSyncStage.fromStorage(it.syncState),
                            false,
                        )
                    }
                    .toList()
                (recent + localHanded).sortedByDescending { it.collectedAt }
            }

            // Positional copy: the argument order has to follow the constructor of ParcelUiState.
            current.copy(
                handed,
                handedCopy?.fetchedAt,
                handedOffline,
                pending,
                openCount,
                couriers,
                cachedUnits,
                history = history,
            )
        }
    }

    /**
     * Pide al servidor las encomiendas en el mostrador del sitio. Solo una
     * respuesta correcta las marca como confiables; ante un error se vuelve
     * a pintar con lo que ya había.
     */
    suspend fun refreshAtDesk() {
        // Uses siteId(), not the duty site. With no site, nothing is fetched or published.
        val stableSiteId = siteId() ?: return
        // Recepciones confirmadas leídas al PEDIR, no al pintar.
        val receives = confirmedReceives(accountId(), stableSiteId)
        when (val result = fetchParcels("/v1/sites/$stableSiteId/parcels?status=at_desk")) {
            is ApiResult.Ok -> {
                serverAtDesk = result.value
                confirmedWhenAsked = receives
                // Solo una respuesta correcta marca el mostrador como confiable.
                atDeskTrusted = true
                trustedSiteId = stableSiteId
                publish()
            }
            is ApiResult.Err -> publish()
        }
    }

    /** GET de encomiendas de un sitio, ya pasadas a filas de dominio. Sin token falla cerrado. */
    private fun fetchParcels(path: String): ApiResult<List<ParcelServerRow>> {
        val client = api()
        val accessToken = client.accessToken
        // Solo /health se pide sin token.
        val result: ApiResult<ParcelsResponse> = if (path != "/health" && accessToken.isBlank()) {
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            try {
                val builder = Request.Builder().url(client.root + path)
                client.applyAuth(builder)
                // use closes the response. The body is read exactly once, as text, before the
                // status is checked.
                client.client.newCall(builder.build()).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    val code = response.code
                    if (code in 200..299) {
                        // A decode failure throws, and it is handled by asNetworkErr like any
                        // other exception from the call.
                        ApiResult.Ok(client.json.decodeFromString(ParcelsResponse.serializer(), text))
                    } else {
                        errorResult(client, accessToken, response, text)
                    }
                }
            } catch (e: Exception) {
                asNetworkErr(e)
            }
        }
        return when (result) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.parcels.map { it.toDomain() })
            is ApiResult.Err -> result
        }
    }

    /** Convierte una respuesta no aceptada en error; un 401 con token avisa la pérdida de sesión. */
    private fun errorResult(
        client: GuardApiClient,
        accessToken: String,
        response: Response,
        text: String,
    ): ApiResult.Err {
        val code = response.code
        // An error body that cannot be parsed gives null, and errorMessage then also receives the
        // raw text and the status.
        val body = runCatching { client.json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
        val message = GuardApiClient.errorMessage(body, text, code)
        // Only a 401 that was sent with a token calls onUnauthorized; a 403 never does.
        if (code == 401 && accessToken.isNotBlank()) {
            client.onUnauthorized()
        }
        val shown = if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message
        // Retry-After, the error code and attemptsLeft are carried along when the header or the
        // body provides them.
        return ApiResult.Err(
            response.code,
            shown,
            RetryAfter.seconds(response.header("Retry-After")),
            body?.error,
            body?.attemptsLeft,
        )
    }

    /** Ids de servidor de las recepciones de esta cuenta y sitio en la cola local. */
    suspend fun confirmedReceives(accountId: String, siteId: String): Set<String> {
        // Takes every receive event with a server id, whatever its sync state. A blank account
        // gives an empty set without querying the store.
        if (accountId.isBlank()) return emptySet()
        val all = store.forSite(accountId, siteId)
        return all
            .asSequence()
            .filter { it.isReceive() }
            .mapNotNull { it.serverParcelId }
            .toSet()
    }

    /** Registra una encomienda recibida en el mostrador como evento en la cola local. */
    suspend fun register(draft: ParcelReceiveDraft): Boolean {
        // Reloads units when the list is empty, for example when register runs before any hydrate
        // loaded them.
        if (cachedUnits.isEmpty()) {
            val site = siteId()
            if (!site.isNullOrBlank()) cachedUnits = units.cached(site)
        }
        val picked = draft.recipient
        val courier = draft.courier
        val unitId = draft.unitId
        val labelName = picked.labelName
        // Esta pantalla no pide remitente: queda vacío y el transportista sale de la empresa del courier.
        val sender = ""
        // Checks run in order and the first failing message wins. An existing but inactive unit
        // gets the same message as an unknown one.
        val error = when {
            cachedUnits.isEmpty() -> "Elige un departamento de la lista"
            cachedUnits.none { it.id == unitId && it.active } -> "Elige un departamento de la lista"
            sender.trim().length > 80 -> "El remitente admite hasta 80 letras"
            // The trimmed label name must be between 1 and 160 characters long.
            labelName.isBlank() || labelName.trim().length > 160 -> "Escribe el nombre"
            else -> CourierRules.error(courier)
        }
        if (error != null) {
            setError(error)
            return false
        }
        val mutationAccount = accountId()
        val mutationSite = siteId()
        if (mutationAccount.isNullOrBlank() || mutationSite.isNullOrBlank()) {
            setError("Debes estar en servicio para registrar encomiendas")
            return false
        }
        // Two separate ids: one for the event itself, one as the new parcel's local id.
        val clientEventId = newId()
        val recibo = newId()
        val unitLabel = cachedUnits.firstOrNull { it.id == unitId }?.label
        val company = courier.company
        // With the sender empty, the carrier is the trimmed free text for Otra, the company label
        // otherwise, or "" when no company is chosen.
        val carrier = sender.trim().ifEmpty {
            if (company == CourierCompany.Otra) courier.companyOther.trim() else company?.label ?: ""
        }
        val refused = courier.refused
        // A refused courier keeps its company fields, but its name, RUT and id method are dropped.
        val active = courier.takeIf { !refused }
        val item = ParcelEventItem(
            clientEventId = clientEventId,
            accountId = mutationAccount,
            siteId = mutationSite,
            kind = "receive",
            parcelLocalId = recibo,
            unitId = unitId,
            unitLabel = unitLabel,
            carrier = carrier,
            tracking = draft.tracking,
            courierName = active?.name?.trim(),
            courierRut = active?.rut?.let { Rut.parse(it) },
            courierCompany = company?.wire,
            courierCompanyOther = courier.takeIf { company == CourierCompany.Otra }
                ?.companyOther?.trim()?.ifEmpty { null },
            courierIdMethod = active?.method?.wire,
            courierRefused = refused,
            labelRecipientName = labelName.trim(),
            matchedPersonId = picked.matchedPersonId,
            capturedAt = nowIso(),
            createdAtEpochMs = nowEpochMs(),
        )
        // The event is stored first, then the counter is bumped and hydrate reloads it. The flush
        // is requested only after the event is saved.
        store.enqueue(item.toEntity())
        _state.update { it.copy(formError = null, received = it.received + 1) }
        hydrate()
        onFlushRequested()
        return true
    }

    /** Registra el retiro de una encomienda; si ya hay un retiro encolado para ella no se duplica. */
    suspend fun collect(draft: ParcelCollectDraft): Boolean {
        val name = draft.collectorName.trim()
        // The trimmed collector name must be between 1 and 160 characters long.
        if (name.length !in 1..160) {
            setError("Escribe qui\u00e9n retira la encomienda")
            return false
        }
        val mutationAccount = accountId()
        val mutationSite = siteId()
        if (mutationAccount.isNullOrBlank() || mutationSite.isNullOrBlank()) {
            setError("Debes estar en servicio para registrar encomiendas")
            return false
        }
        // Events are read fresh from the store rather than from localEvents.
        val existing = store.forSite(mutationAccount, mutationSite)
        // A key that cannot be resolved returns false without setting a form error.
        val ref = ParcelBook.resolveParcel(draft.parcelKey, existing, serverAtDesk) ?: return false
        // A parcel known only from the server gets a new local id here.
        val parcelLocalId = ref.parcelLocalId ?: newId()
        // Si ya hay un retiro encolado para este paquete, no se duplica.
        val alreadyCollected = existing
            .filter { it.parcelLocalId == parcelLocalId && it.isCollect() }
            .maxByOrNull { it.createdAtEpochMs }
        // Any earlier collect for the parcel, whatever its sync state, counts as done. The method
        // then only reloads and flushes, and still returns true.
        if (alreadyCollected != null) {
            hydrate()
            onFlushRequested()
            return true
        }
        val eventId = newId()
        val item = ParcelEventItem(
            clientEventId = eventId,
            accountId = mutationAccount,
            siteId = mutationSite,
            kind = "collect",
            parcelLocalId = parcelLocalId,
            serverParcelId = ref.serverParcelId,
            unitId = ref.unitId,
            unitLabel = ref.unitLabel,
            carrier = ref.carrier,
            tracking = ref.tracking,
            collectorName = name,
            collectorRut = draft.collectorRut,
            collectorNote = draft.collectorNote?.trim()?.ifEmpty { null },
            capturedAt = nowIso(),
            createdAtEpochMs = nowEpochMs(),
        )
        store.enqueue(item.toEntity())
        hydrate()
        onFlushRequested()
        return true
    }

    /** Fecha de hoy en la zona del sitio (yyyy-MM-dd). */
    fun today(): String =
        Instant.ofEpochMilli(nowEpochMs()).atZone(zone).toLocalDate().toString()

    /**
     * Anula en el servidor una encomienda con un motivo. Un 409 significa que
     * ya no estaba; si no falló, se vuelve a pedir el mostrador.
     */
    suspend fun voidParcel(parcelKey: String, reason: String): ParcelVoidOutcome {
        val trimmedReason = reason.trim()
        // The trimmed reason must be between 1 and 200 characters long. Otherwise NeedsReason is
        // returned and no state changes.
        val reasonError = if (trimmedReason.isEmpty() || trimmedReason.length > 200) "Escribe el motivo" else null
        if (reasonError != null) {
            return ParcelVoidOutcome.NeedsReason
        }
        val mutationAccount = accountId()
        val mutationSite = siteId()
        if (mutationAccount.isBlank() || mutationSite.isNullOrBlank()) {
            return ParcelVoidOutcome.Failed
        }
        val events = store.forSite(mutationAccount, mutationSite)
        val ref = ParcelBook.resolveParcel(parcelKey, events, serverAtDesk)
        // Without a resolved parcel or a server id, nothing is sent and the outcome is
        // NotOnServer.
        val serverParcelId = ref?.serverParcelId ?: return ParcelVoidOutcome.NotOnServer

        val note = reason.trim()
        val client = api()
        val request = ParcelVoidRequest(note.trim())
        val path = "/v1/parcels/$serverParcelId/void"
        val payload = client.json.encodeToString(ParcelVoidRequest.serializer(), request)
        // Only a 200 is accepted. Any other status, including other 2xx codes, goes through
        // errorResult.
        val accepted = setOf(200)
        val accessToken = client.accessToken
        // A missing token gives a 401 error, which becomes Failed, so the desk is not refetched.
        val result: ApiResult<ParcelDto> = if (accessToken.isBlank()) {
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            try {
                val builder = Request.Builder().url(client.root + path)
                client.applyAuth(builder)
                builder.header("Content-Type", "application/json")
                val httpRequest = builder.post(payload.toRequestBody(client.media)).build()
                client.client.newCall(httpRequest).execute().use { response ->
                    val code = response.code
                    val text = response.body?.string() ?: ""
                    if (code !in accepted) {
                        errorResult(client, accessToken, response, text)
                    } else {
                        ApiResult.Ok(client.json.decodeFromString(ParcelDto.serializer(), text))
                    }
                }
            } catch (e: Exception) {
                asNetworkErr(e)
            }
        }
        // A 409 means the parcel was already gone. Every other error becomes Failed.
        val outcome = when (result) {
            is ApiResult.Ok -> ParcelVoidOutcome.Voided
            is ApiResult.Err -> if (result.status == 409) ParcelVoidOutcome.AlreadyGone else ParcelVoidOutcome.Failed
        }
        // Voided and AlreadyGone both refetch the desk, so the screen drops the parcel.
        if (outcome != ParcelVoidOutcome.Failed) {
            refreshAtDesk()
        }
        return outcome
    }

    /** Muestra un error de validación en pantalla. */
    private fun setError(message: String) {
        _state.update { it.copy(formError = message) }
    }
}

/**
 * Look-back window shared by refreshHanded when it fetches and by publish when it filters handed
 * rows.
 */
val RECENT_WINDOW: Duration = Duration.ofHours(24)

// Maps the API's parcel (and its optional notice) onto the local server row.
fun ParcelDto.toDomain(): ParcelServerRow = ParcelServerRow(
    id, siteId, unitId, unitLabel, carrier, tracking, photoMediaId, receivedBy,
    receivedAt, receivedReceivedAt, status, collectedBy, collectorName, collectedAt, collectedReceivedAt,
    courierName, courierRut, courierCompany, courierCompanyOther, courierRefused, labelRecipientName,
    matchedPersonName,
    notice?.let { ParcelNoticeDto(it.id, it.channel, it.queuedAt, it.deliveredAt, it.readAt, it.failedReason) },
    voidedAt,
)

/** The row form of a queued event, field for field. */
private fun ParcelEventItem.toEntity() = ParcelEventEntity(
    clientEventId, accountId, siteId, kind, parcelLocalId, serverParcelId, unitId, unitLabel,
    carrier, tracking, collectorName, collectorRut, collectorNote, courierName, courierRut,
    courierCompany, courierCompanyOther, courierIdMethod, courierRefused, labelRecipientName,
    matchedPersonId, capturedAt, createdAtEpochMs, syncState, attempts, lastError,
)
