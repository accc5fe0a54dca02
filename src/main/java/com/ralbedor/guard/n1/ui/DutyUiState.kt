package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.ui.simple.QueuedRecord
import com.ralbedor.guard.n1.api.DispatchDto
import com.ralbedor.guard.n1.api.GuardRoundDto
import com.ralbedor.guard.n1.duty.AssignedShift
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.GeoPoint
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.duty.isCancelled
import com.ralbedor.guard.n1.duty.isFinished
import com.ralbedor.guard.n1.duty.workingShift
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.face.FaceOverlay
import com.ralbedor.guard.n1.incident.IncidentTypeChoice
import com.ralbedor.guard.n1.incident.IncidentTypes
import com.ralbedor.guard.n1.location.DutyLocationFix
import com.ralbedor.guard.n1.location.GpsFixStatus
import com.ralbedor.guard.n1.location.LocationPermissionLevel
import com.ralbedor.guard.n1.logbook.LogbookUiState
import com.ralbedor.guard.n1.notices.NoticesUiState
import com.ralbedor.guard.n1.outbox.CheckpointOutboxItem
import com.ralbedor.guard.n1.outbox.PostOrderAckOutboxItem
import com.ralbedor.guard.n1.outbox.UnsentDutyWork
import com.ralbedor.guard.n1.parcel.ParcelUiState
import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.patrol.FarFromPoint
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.patrol.PatrolSession
import com.ralbedor.guard.n1.patrol.PointVerdict
import com.ralbedor.guard.n1.porter.HouseholdEdit
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.postorder.CheckpointActionForm
import com.ralbedor.guard.n1.postorder.DarReportSummary
import com.ralbedor.guard.n1.postorder.PostOrder
import com.ralbedor.guard.n1.push.PushScreen
import com.ralbedor.guard.n1.resident.ResidentRequestUiState
import com.ralbedor.guard.n1.residentsos.ResidentSosAckState
import com.ralbedor.guard.n1.residentsos.ResidentSosAlert
import com.ralbedor.guard.n1.scan.NfcRadio
import com.ralbedor.guard.n1.session.GuardCredentialCard
import com.ralbedor.guard.n1.session.SessionSite
import com.ralbedor.guard.n1.task.TaskInstance
import java.time.OffsetDateTime

/**
 * Estado único que derivan todas las pantallas del turno.
 */
data class DutyUiState internal constructor(
    val session: DutySession = DutySession.Idle,
    val closedSessionId: String? = null,
    val fenceLabel: String = "Esperando ubicación",
    val locating: Boolean = false,
    val insideFence: Boolean? = null,
    // Última ubicación para probar la cerca.
    val lastFix: GeoPoint? = null,
    /** Último fix de ubicación en turno. */
    internal val dutyFix: DutyLocationFix? = null,
    /** Fuera del radio de la cerca. */
    val outsideRadius: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    /** Hay una operación en curso. */
    val busy: Boolean = false,
    val route: PatrolRoute? = null,
    val patrol: PatrolSession? = null,
    /** Recuentos de la cola por tipo. */
    val queue: QueueCounts,
    /** Filas de la cola todavía sin ver. */
    val queueUnread: Set<QueueSource>,
    /** Registros encolados de la ronda. */
    val queuedRecords: Map<String, CheckpointOutboxItem> = emptyMap(),
    /** Registros pendientes por tipo de cola, para «Por enviar». */
    val queuedByKind: Map<QueueKind, List<QueuedRecord>> = emptyMap(),
    /** Cierre de ronda encolado, a la espera de envío. */
    val patrolCloseQueued: CheckpointOutboxItem? = null,
    /** Trabajo del turno retenido sin enviar. */
    val heldUnsent: UnsentDutyWork = UnsentDutyWork(),
    /** Lecturas de ubicación descartadas. */
    val gpsDiscarded: Int = 0,
    /** Estado del último fix GPS. */
    val gpsFix: GpsFixStatus? = null,
    /** Nivel de permiso de ubicación. */
    val locationPermission: LocationPermissionLevel = LocationPermissionLevel.Precise,
    /** Ya no se puede volver a pedir el permiso: solo los ajustes lo arreglan. */
    val locationDialogBlocked: Boolean = false,
    /** Proveedor de ubicación encendido en el dispositivo. */
    val locationServicesOn: Boolean = true,
    val logbook: LogbookUiState = LogbookUiState(),
    /** Pestaña porterías. */
    internal val porter: PorteriaUiState = PorteriaUiState(),
    /** Ediciones de hogares hechas aquí, con su etapa de sincronización. */
    val householdEdits: List<HouseholdEdit> = emptyList(),
    /** Pestaña paquetes. */
    val parcels: ParcelUiState = ParcelUiState(),
    /** Pestaña solicitudes. */
    val residentRequests: ResidentRequestUiState = ResidentRequestUiState(),
    /** Pestaña avisos. */
    val notices: NoticesUiState = NoticesUiState(),
    /** Acuses de orden de puesto encolados. */
    val postOrderAckRecords: List<PostOrderAckOutboxItem> = emptyList(),
    /** Id en el servidor del último reporte enviado. */
    val lastIncidentServerId: String? = null,
    /** Foto capturada para el reporte en curso. */
    val incidentPhoto: CapturedPhoto? = null,
    /** Fotos extra para el reporte en curso. */
    val reportMorePhotos: List<CapturedPhoto> = emptyList(),
    /** Cámara abierta para el reporte. */
    val incidentCameraOpen: Boolean = false,
    /** Cámara abierta para fotos adicionales. */
    val incidentCameraForMore: Boolean = false,
    /** Tipos de reporte disponibles. */
    val incidentTypes: List<IncidentTypeChoice> = IncidentTypes.defaults,
    /** Pantalla de cámara abierta para el punto activo. */
    val checkpointCameraOpen: Boolean = false,
    /** Detección de rostro sobre la vista de cámara. */
    val faceOverlay: FaceOverlay? = null,
    /** Registros de medios que necesitan atención humana. */
    val mediaOutboxAttention: Int = 0,
    /** Escáner de código abierto. */
    val showQrScanner: Boolean = false,
    /** Estado del lector NFC. */
    val nfc: NfcRadio = NfcRadio.Missing,
    /** Orden de puesto activa. */
    val postOrder: PostOrder? = null,
    /** No hay orden de puesto para hoy. */
    val postOrderNone: Boolean = false,
    /** La orden de hoy se cargó desde el teléfono. */
    val postOrderFromPhone: Boolean = false,
    /** Formulario de acción del punto en espera. */
    val pendingActionForm: CheckpointActionForm? = null,
    /** Punto seleccionado en espera. */
    val pendingCheckpoint: Checkpoint? = null,
    /** Preferir lectura NFC para el punto en espera. */
    val pendingPreferNfc: Boolean = false,
    /** Código leído en espera. */
    val pendingScan: String? = null,
    /** Marca GPS manual en espera. */
    val pendingGpsMark: PendingGpsMark? = null,
    /** Petición de motivo. */
    val reasonPrompt: ReasonPrompt? = null,
    /** Resultado por punto de la ronda. */
    val pointVerdicts: Map<String, PointVerdict> = emptyMap(),
    /** Distancia en metros por punto. */
    val pointDistancesM: Map<String, Double> = emptyMap(),
    /** Aviso breve de una lectura ignorada. */
    val pointNotice: String? = null,
    /** Aviso de lejanía del punto. */
    val farFromPoint: FarFromPoint? = null,
    /** Confirmación de cierre con puntos pendientes. */
    val closeWithPointsLeft: CloseWithPointsLeft? = null,
    val lastDar: DarReportSummary? = null,
    val darError: String? = null,
    /** Nombre para el saludo. */
    val displayName: String? = null,
    /** Credencial del guardia. */
    val credentialCard: GuardCredentialCard? = null,
    /** Sitio del turno. */
    val site: SessionSite? = null,
    /** Sitios disponibles para elegir. */
    val siteOptions: List<SessionSite> = emptyList(),
    /** Carga de sitios en curso. */
    val siteLoading: Boolean = false,
    /** Sitios leídos del teléfono. */
    val sitesFromPhone: Boolean = false,
    internal val sos: GuardSosState = GuardSosState(),
    /** SOS enviados. */
    val sosSent: Int = 0,
    /** Teléfono de la central. */
    val centralPhone: String? = null,
    /** Alertas SOS de residentes. */
    val residentSosAlerts: List<ResidentSosAlert> = emptyList(),
    /** Detalles de SOS pendientes de envío. */
    val sosDetailsPending: Int = 0,
    val incidentSent: Int = 0,
    /** Borrador y envío de observación. */
    val observationReport: ReportSend = ReportSend.Draft(false),
    val observationSent: Int = 0,
    /** Reporte de incidente. */
    val incidentReport: ReportSend = ReportSend.Draft(false),
    val tasks: List<TaskInstance> = emptyList(),
    /** Tareas con confirmación pendiente de envío. */
    val pendingTaskInstanceIds: Set<String> = emptySet(),
    val dispatches: List<DispatchDto> = emptyList(),
    val sentDispatches: List<DispatchDto> = emptyList(),
    val orgSharedSites: List<String> = emptyList(),
    val residentAlertsLoading: Boolean = false,
    val myRounds: List<GuardRoundDto> = emptyList(),
    /** La bandeja de despachos no está actualizada. */
    val dispatchInboxStale: Boolean = false,
    /** Estado de la conexión con el servidor. */
    val serverLink: ServerLink = ServerLink.Reachable,
    /** Aperturas desde notificaciones push. */
    val pushOpenCount: Int = 0,
    /** Pantalla abierta desde un push. */
    val pushScreen: PushScreen = PushScreen.Home,
    val queueOldestPendingAtEpochMs: Long? = null,
    val lastSuccessfulSyncAtEpochMs: Long? = null,
    /** Turno asignado por el servidor; `null` = ninguno o todavía sin leer. */
    val assignedShift: AssignedShift? = null,
    /** Turnos planificados del guardia. */
    val myShifts: List<AssignedShift> = emptyList(),
    /** Origen de la lectura de turnos. */
    val shiftsRead: ShiftsRead = ShiftsRead.Server,
    /** Ids de turnos ya terminados. */
    val finishedShiftIds: Set<String> = emptySet(),
    /** Petición de anulación pendiente; `null` = ninguna. */
    val overrideAsk: OverrideAsk? = null,
    // Written by DutyViewModel; kept as plain fields.
    val gpsNotice: String? = null,
    val notice: String? = null,
    val isSubmitting: Boolean = false,
    val faceCheckPending: Boolean = false,
    val finishedShiftId: String? = null,
    val incidentTypesLoading: Boolean = false,
    val incidentTypesFailed: Boolean = false,
    val porterError: String? = null,
    val sitesRefreshFailed: Boolean = false,
    val formManualEntry: Boolean = false,
    val formPhoto: CapturedPhoto? = null,
    val offsiteWarning: Boolean = false,
    val actionMessage: String? = null,
    val reviewWarning: String? = null,
    val patrolInProgress: Boolean = false,
    val actionSaving: Boolean = false,
    val actionError: String? = null,
    val locationNotice: String? = null,
    val patrolError: String? = null,
    val routeOnDevice: PatrolRoute? = null,
    val heldUnsentCount: Int = 0,
    val networkError: String? = null,
    val postOrderError: String? = null,
    val showEnterDutyConfirm: Boolean = false,
    val enterDutyError: String? = null,
    val isSendingEnterDuty: Boolean = false,
    val snappedRadius: Boolean = false,
    val siteNotice: String? = null,
    val siteNoticeBlocking: Boolean = false,
    val sessionError: String? = null,
    val sending: Boolean = false,
    val signedIn: Boolean = false,
    /** The rounds offered to pick from, while the picker is open. */
    val roundPicker: RoundPicker? = null,
) {
    /**
     * Turno planificado ya terminado cuya ventana contiene [now]; `null` si hay un turno asignado.
     */
    fun finishedShift(now: OffsetDateTime): AssignedShift? =
        if (assignedShift != null) {
            // Any assigned shift hides the finished one, whatever its times.
            null
        } else {
            // The window is inclusive at both ends, and it opens at whichever comes first of
            // startsAt and clockInOpensAt, closing at endsAt. For a shift running 08:00 to 16:00
            // with clock-in opening at 07:45, a call at 07:50 or at exactly 16:00 matches, but
            // 16:01 does not. When several shifts qualify, the first in myShifts order wins, and
            // an empty list gives null.
            myShifts.firstOrNull {
                // A cancelled shift is skipped even when its id is in finishedShiftIds.
                !it.isCancelled &&
                    it.isFinished(finishedShiftIds) &&
                    ((!now.isBefore(it.startsAt) && !now.isAfter(it.endsAt)) ||
                        (!now.isBefore(it.clockInOpensAt) && !now.isAfter(it.endsAt)))
            }
        }

    /** Hay una orden sin confirmar y ningún acuse suyo encolado. */
    val canAcknowledgeOrder: Boolean
        get() {
            // While an operation is running, acknowledging is not offered.
            if (busy) return false
            val order = postOrder ?: return false
            // An order counts as handled if the server already marks it acked or any queued ack
            // record carries its id. This stops a second ack from being queued for the same order.
            return !order.acked && postOrderAckRecords.none { it.orderId == order.id }
        }

    val householdEditsPending: Int
        get() = householdEdits.count {
            // Only the Local and Sending stages count as pending; edits in any other stage are
            // left out of queuePending.
            it.stage == PorterSyncStage.Local || it.stage == PorterSyncStage.Sending
        }

    /** Motivo por el que no se puede iniciar la ronda; `null` si se puede. */
    val patrolOrderBlock: String?
        get() {
            // El recuento de acuses de orden se consulta pero no decide el bloqueo.
            queue.get(QueueKind.OrderAcks)
            // A loaded order or a confirmed "no order today" both unblock the round. The order
            // does not need to be acknowledged first.
            return if (postOrder != null || postOrderNone) null else "Carga la orden de puesto antes de iniciar la ronda"
        }

    val phase: ShiftPhase
        get() = when {
            // Session states are checked before closedSessionId, so an active or pending session
            // wins even if a closed id is still set. Closed is reported only when the session is
            // none of those three.
            session is DutySession.ClockInUnconfirmed -> ShiftPhase.ClockInUnconfirmed
            session is DutySession.Active -> ShiftPhase.OnDuty
            session is DutySession.ClockOutPending -> ShiftPhase.ClockOutPending
            closedSessionId != null -> ShiftPhase.Closed
            // Without a site to work at, the phase tells whether the server's answer is still
            // awaited, could not be had, or assigns none.
            !signedIn || site != null || siteOptions.isNotEmpty() -> ShiftPhase.OffDuty
            shiftsRead is ShiftsRead.Loading -> ShiftPhase.Loading
            shiftsRead !is ShiftsRead.Server -> ShiftPhase.Offline
            else -> ShiftPhase.NoAssignment
        }

    /** Todo lo pendiente de envío: cola, tareas, SOS, marcaje sin confirmar y ediciones. */
    val queuePending: Int
        get() {
            // Only the kinds listed in PENDING_KINDS add to the total; other queue counts are left
            // out.
            val queued = PENDING_KINDS.sumOf { queue.get(it) }
            // This adds at most 1, since the session holds a single state at a time.
            val clockPending =
                if (session is DutySession.ClockInUnconfirmed || session is DutySession.ClockOutPending) 1 else 0
            // This is one total across separate sources, so each item must be counted in only one
            // of them. For example, 2 pending tasks, 3 queued rows, 1 queued resident SOS ack, 0
            // SOS details, an unconfirmed clock-in and 2 unsynced edits give 9.
            return pendingTaskInstanceIds.size + queued + residentSosOutboxPending + sosDetailsPending +
                clockPending + householdEditsPending
        }

    /** Alertas de residentes del sitio del turno en curso. */
    val residentSosOnDuty: List<ResidentSosAlert>
        get() {
            // With no working shift the list is empty, even if alerts exist.
            val siteId = session.workingShift()?.siteId ?: return emptyList()
            // Alerts from other sites are dropped, and matching is by site id only.
            return residentSosAlerts.filter { it.siteId == siteId }
        }

    // Only alerts in the Queued ack state count. This number feeds queuePending.
    val residentSosOutboxPending: Int
        get() = residentSosAlerts.count { it.ackState == ResidentSosAckState.Queued }
}
