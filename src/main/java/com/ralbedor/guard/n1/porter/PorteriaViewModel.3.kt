package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.UnitCreateRequest
import com.ralbedor.guard.n1.api.UnitCreateResponse
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.notices.NoticeStore
import com.ralbedor.guard.n1.outbox.PorterEventItem
import io.sentry.CombinedScopeView
import io.sentry.DiagnosticLogger
import io.sentry.JsonObjectSerializer
import io.sentry.JsonObjectWriter
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.deleteRecursively
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Suppress("TooManyFunctions")
class PorteriaViewModel(
    val store: CombinedScopeView,
    val units: NoticeStore,
    val blocked: DiagnosticLogger,
    val api: JsonObjectSerializer,
    val accountId: () -> String,
    val siteId: () -> String?,
    val dutySiteId: () -> String?,
    val onFlushRequested: () -> Unit,
    val nowEpochMs: () -> Long,
    val nowIso: () -> String,
    val newId: () -> String,
    val gate: JsonObjectWriter,
    val household: CombinedScopeView,
    val book: KnownVisitorBook,
) {
    var blockedList: BlockedListSnapshot? = null
    var history: GateHistory? = null
    var householdSnapshot: HouseholdSnapshot? = null

    @Volatile
    var savedWordVisit: String? = null

    val _state = MutableStateFlow(PorteriaUiState())

    var serverOpen: Any? = null

    val blockedLock = Mutex()

    var gateSnapshot: GateSnapshot = GateSnapshot()

    val historyRequest = AtomicLong(0)

    /** Picks the gate's access point; an id that isn't one of the site's access points is ignored. */
    suspend fun chooseAccessPoint(paraOUT: String) {
        val sitio = siteId() ?: return
        val vistos = gateSnapshot.accessPoints
        // An empty list ignores every id, so no choice sticks before the access points are known.
        if (vistos.isEmpty()) return
        if (vistos.none { it.id == paraOUT }) return
        // The choice is written to the gate store first, then mirrored in the in-memory snapshot.
        gate.write(sitio) { copy(chosenAccessPointId = paraOUT) }
        gateSnapshot = gateSnapshot.copy(chosenAccessPointId = paraOUT)
        publish(null)
    }

    /**
     * Asks the server to add a unit with [label] to the duty site. An active unit is added to
     * the cached list and published; a unit under review comes back as requested.
     */
    suspend fun createUnit(label: String): NewUnitResult {
        val sitio = dutySiteId() ?: return NewUnitResult.Failed("Inicia el turno")
        val client: GuardApiClient = api.jsonReflectionObjectSerializer()
        val ruta = "/v1/sites/$sitio/units"
        val json = client.json
        val cuerpo = json.encodeToString(UnitCreateRequest.serializer(), UnitCreateRequest(label))
        // 409 still carries the unit in the body.
        val aceptados = setOf(201, 409)
        val token = client.accessToken
        val r: ApiResult<UnitCreateResponse> =
            if (token.isBlank()) {
                // A blank token sends no request, and this 401 ends as the generic retry message
                // without calling onUnauthorized.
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
                        if (codigo !in aceptados) {
                            // A body that is not an ErrorBody, including an empty one, gives null
                            // here instead of throwing, and the message falls back to the raw text
                            // and code.
                            val error = runCatching { json.decodeFromString(ErrorBody.serializer(), texto) }.getOrNull()
                            val mensaje = GuardApiClient.errorMessage(error, texto, codigo)
                            // Only a 401 tells the client its token was rejected; a 403 leaves the
                            // token alone.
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
                            // A 201 or 409 body that fails to decode throws into the catch below,
                            // so it is handled like a transport failure.
                            ApiResult.Ok(json.decodeFromString(UnitCreateResponse.serializer(), texto))
                        }
                    }
                } catch (e: Exception) {
                    asNetworkErr(e)
                }
            }
        val resultado =
            when (r) {
                is ApiResult.Err -> when (r.status) {
                    -1 -> NewUnitResult.Offline
                    // A 403 is shown with the same message as having no duty site.
                    403 -> NewUnitResult.Failed("Inicia el turno")
                    else -> NewUnitResult.Failed("Falló. Reintenta")
                }
                is ApiResult.Ok -> {
                    val respuesta = r.value
                    val unidad = respuesta.unit
                    if (unidad == null) {
                        NewUnitResult.Failed("Falló. Reintenta")
                    } else {
                        // An error field next to a unit still yields Ready, flagged so the caller
                        // can tell it apart.
                        val conAviso = respuesta.error != null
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
        // Only an active unit changes the cache; requested and failed results leave it untouched.
        if (resultado !is NewUnitResult.Ready) return resultado
        val nuevo = resultado.unit
        // Replaces any cached unit with the same id and appends the new one at the end, e.g. [A,
        // B] plus a new B gives [A, B].
        val quedan = units.cached(sitio).filter { it.id != nuevo.id } + nuevo
        units.save(sitio, quedan)
        publish(quedan)
        return resultado
    }

    /** Clears the saved word when it belongs to this visit. */
    fun dropSavedWord(visitV: String) {
        // Only the matching visit clears the word; savedWordVisit keeps its value either way.
        if (savedWordVisit != visitV) return
        _state.update { it.copy(savedWord = null) }
    }

    /**
     * Queues an `extend` event for a visit still inside. Returns false when off duty, when no
     * visit matches, or when the visit already has a checkout.
     */
    suspend fun extendStay(digitsV: String): Boolean {
        val cuenta = accountId()
        val sitio = siteId()
        // A blank account or a null or blank site counts as off duty.
        if (cuenta.isBlank() || sitio.isNullOrBlank()) {
            _state.update { it.copy(enterError = "Debes estar en servicio para registrar visitas") }
            return false
        }
        val visitas = store.listFor(cuenta, sitio)
        @Suppress("UNCHECKED_CAST")
        val ancla = EntryGaps.resolveVisit(digitsV, visitas, serverOpen as List<Nothing>) ?: return false
        // A visit with no local id gets a fresh one for this event.
        val visitaLocal = ancla.visitLocalId ?: newId()
        if (EntryGaps.existingCheckout(visitas, visitaLocal) != null) return false
        // Each call makes a new idempotency key, so repeated calls queue separate 30-minute
        // extensions.
        val evento =
            PorterEventItem(
                idempotencyKey = newId(),
                accountId = cuenta,
                siteId = sitio,
                kind = "extend",
                visitLocalId = visitaLocal,
                serverVisitId = ancla.serverVisitId,
                personType = ancla.personType.wire,
                documentType = ancla.docType.wire,
                documentNumber = ancla.docNumber,
                firstName = ancla.name,
                unitId = ancla.unitId,
                unitLabel = ancla.unitLabel,
                minutes = 30,
                occurredAt = nowIso(),
                occurredAtMs = nowEpochMs(),
            )
        // The event is stored before hydrate and the flush request, so both already see it.
        store.insertIgnore(evento)
        hydrate()
        onFlushRequested()
        return true
    }

    /**
     * Drops the blocked list, the gate's visitor lists, the household list and the
     * [KnownVisitorBook], then resets the scan.
     */
    suspend fun forgetGateLists() {
        // The blocked list and the household list share one lock, held separately for each.
        blockedLock.withLock {
            (blocked.options as File).deleteRecursively()
            blockedList = null
        }
        gate.forgetVisitors()
        gateSnapshot = gateSnapshot.copy(accessPoints = emptyList(), visitors = null, visitorsSyncedAt = null)
        history = null
        historyRequest.incrementAndGet()
        blockedLock.withLock {
            household.clear()
            householdSnapshot = null
        }
        book.forget()
        // The scan goes back to Idle, and visitor results are dropped along with the lists they
        // came from.
        _state.update { it.copy(scan = PassScan.Idle, visitorResults = null) }
        publish(null)
    }
}
