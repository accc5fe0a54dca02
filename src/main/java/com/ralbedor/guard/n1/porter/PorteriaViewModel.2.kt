package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.VisitInvitationAdmitRequest
import com.ralbedor.guard.n1.api.VisitInvitationAdmitted
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.outbox.PorterEventItem
import io.sentry.CombinedScopeView
import io.sentry.JsonObjectSerializer
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PorteriaViewModel(
    private val store: CombinedScopeView,
    private val api: JsonObjectSerializer,
    private val accountId: () -> String,
    private val siteId: () -> String?,
    /** Sede asignada del guardia; `null` = fuera de turno. Los pases solo se admiten en ella. */
    private val dutySiteId: () -> String?,
    /** Pide empujar la cola de eventos. */
    private val onFlushRequested: () -> Unit = {},
    private val nowEpochMs: () -> Long,
    private val nowIso: () -> String,
    private val newId: () -> String,
) {

    private var lastScan: PassScanId? = null

    @Volatile
    private var undoingVisit: String? = null

    private val _state = MutableStateFlow(PorteriaUiState())
    val state: StateFlow<PorteriaUiState> = _state.asStateFlow()

    private var gateSnapshot = GateSnapshot()

    private val passRequest = AtomicLong()

    suspend fun admitPass(raw: String) {
        // The counter is bumped before any early return. Any later call, even one refused at once,
        // makes this call's result stale.
        val myReq = passRequest.incrementAndGet()
        val site = dutySiteId()
        // Refused when off duty or when the duty site differs from the site in view, before any
        // network call.
        if (site == null || site != siteId()) {
            _state.update { it.copy(pass = PassScan.Refused(PassRefusal.NotOnDuty)) }
            return
        }
        // Parsear el QR de pase: el primer formato que calce completo entrega el código.
        val match = arrayOf(InvitationQr.PAYLOAD, InvitationQr.BARE, InvitationQr.PAGE_LINK)
            .firstNotNullOfOrNull { it.matchEntire(raw) }
        val code = match?.groupValues?.get(1)
        // All three QR forms normalise to the same payload, so the lastScan comparison matches
        // across formats.
        val payload = code?.let { "scg-inv:v1:$it" }
        if (payload == null) {
            _state.update { it.copy(pass = PassScan.Refused(PassRefusal.InvalidQr)) }
            return
        }
        val account = accountId()
        // Reusamos el MISMO event id mientras sea un re-envío del mismo intento (mismo QR+sede, sin
        // respuesta o dentro de 10 s), para no registrar un DOBLE INGRESO.
        val now = nowEpochMs()
        // An event id is reused only for the same QR payload at the same site, and only if the
        // prior attempt got no answer or began less than 10 000 ms ago. Example: answered at t=0,
        // rescanned at t=9 500 reuses the id; rescanned at t=10 000 gets a new one.
        val eventId = lastScan
            ?.takeIf { prior ->
                prior.qr == payload && prior.site == site &&
                    (prior.unanswered || (now - prior.atEpochMs) < 10_000L)
            }
            ?: PassScanId(now, payload, site, newId(), unanswered = true)
        // Recordamos el id APENAS lo emitimos ⇒ "sin respuesta" ante CUALQUIER caída post-generación.
        lastScan = eventId.copy(atEpochMs = now, unanswered = true)
        _state.update { it.copy(pass = PassScan.Checking) }
        // El acceso elegido en el modal viaja con el pedido.
        val accessPointId = _state.value.chosenAccessPointId
        val request = VisitInvitationAdmitRequest(payload, eventId.clientEventId, accessPointId)
        val client: GuardApiClient = api.jsonReflectionObjectSerializer()
        val path = "/v1/sites/$site/visit-invitations/admit"
        val json = client.json
        val requestJson = json.encodeToString(VisitInvitationAdmitRequest.serializer(), request)
        val okCodes = setOf(200, 201)
        val accessToken = client.accessToken
        // A blank token is never sent. The local 401 falls into the definitive-refusal branch, not
        // Offline.
        val admin: ApiResult<VisitInvitationAdmitted> = if (accessToken.isBlank()) {
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            val builder = Request.Builder()
            builder.url(client.root + path)
            client.applyAuth(builder)
            builder.header("Content-Type", "application/json")
            val httpRequest = builder.post(requestJson.toRequestBody(client.media)).build()
            try {
                client.client.newCall(httpRequest).execute().use { response ->
                    val status = response.code
                    val text = response.body?.string() ?: ""
                    if (status !in okCodes) {
                        // An undecodable error body gives null, and the message then comes from
                        // the raw text and status.
                        val error = runCatching { json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                        val message = GuardApiClient.errorMessage(error, text, status)
                        if (status == 401 && !accessToken.isBlank()) {
                            client.onUnauthorized()
                        }
                        val reason = if (status == 401 || status == 403) {
                            "unauthorized/forbidden (fail closed): $message"
                        } else {
                            message
                        }
                        ApiResult.Err(
                            response.code,
                            reason,
                            RetryAfter.seconds(response.header("Retry-After")),
                            error?.error,
                            error?.attemptsLeft,
                        )
                    } else {
                        ApiResult.Ok(json.decodeFromString(VisitInvitationAdmitted.serializer(), text))
                    }
                }
            } catch (e: Exception) {
                asNetworkErr(e)
            }
        }
        val scan = if (admin is ApiResult.Ok) {
            val a = admin.value
            PassScan.Entered(
                visitorName = a.visitorName,
                unitLabel = a.unitLabel,
                documentLabel = a.document?.let { d ->
                    val doc = DocType.fromWire(d.docType)
                    // Only Foreign documents keep the raw number. Every other type is formatted
                    // with Rut.format.
                    if (doc == DocType.Foreign) "Doc. ${d.docNumber}" else "RUT ${Rut.format(d.docNumber)}"
                },
            )
        } else {
            val code = (admin as ApiResult.Err).status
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
        // Lists refresh only on a successful admit that is still the current scan.
        if (admin is ApiResult.Ok) { refreshOpen(); refreshGate() }
    }

    suspend fun checkout(visitKey: String): Boolean {
        // Sin cuenta o sede actual no se registran salidas.
        val accountId = accountId()
        val currentSite = siteId()
        if (accountId.isBlank() || currentSite.isNullOrBlank()) {
            _state.update { it.copy(lastError = "Debes estar en servicio para registrar visitas") }
            return false
        }
        val visits = store.listFor(accountId, currentSite)
        val undoing = _state.value.undoing
        // Open visits come from liveOpen first, then the last gate snapshot, then an empty list.
        val openVisits = liveOpen() ?: gateSnapshot.open?.visits ?: emptyList()
        val ref = EntryGaps.resolveVisit(visitKey, visits, openVisits) ?: return false
        // A visit without a local id gets a fresh one, so the checkout event always carries
        // localVisitId.
        val localId = ref.visitLocalId ?: newId()
        // Una visita con su Deshacer en curso no se vuelve a tocar.
        if (localId in undoing) return false
        // Si el Deshacer ofrecido es de esta misma visita, se liquida antes de la salida.
        _state.value.undo?.offer?.let { offered ->
            if (offered.visitLocalId == localId) settleUndo(offered, undone = null)
        }
        // Ya hay una salida local para la visita: solo hidratar y empujar la cola.
        val existing = EntryGaps.existingCheckout(visits, localId)
        // A repeat tap on an already checked-out visit reports success without writing a second
        // event.
        if (existing != null) {
            hydrate()
            onFlushRequested()
            return true
        }
        // Visita cuyo Deshacer se está procesando en otro hilo.
        if (localId == undoingVisit) return false
        // Evento de salida con id nuevo por toque.
        val event = PorterEventItem(
            eventId = newId(),
            accountId = accountId,
            siteId = currentSite,
            eventType = "check_out",
            localVisitId = localId,
            serverVisitId = ref.serverVisitId,
            personType = ref.personType.wire,
            docType = ref.docType.wire,
            docNumber = ref.docNumber,
            name = ref.name,
            unitId = ref.unitId,
            unitLabel = ref.unitLabel,
            occurredAtIso = nowIso(),
            occurredAtEpochMs = nowEpochMs(),
        )
        store.insertIgnore(item = event)
        _state.update {
            it.copy(
                // Se ofrece Deshacer para la salida recién registrada.
                undo = EntryUndo.Offered(localId, ref.name.ifBlank { "Persona" }, nowEpochMs(), blindWindow = true, gap = EntryGaps.of(ref.docType.wire, ref.docNumber)),
            )
        }
        hydrate()
        onFlushRequested()
        return true
    }

}
